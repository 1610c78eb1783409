/*
 * Runs on a daemon thread in the client's group at the client's priority, so it never keeps the
 * JVM alive. The Sieve learns the result through gotServer and, on every path, through
 * endedThread.
 */
package ixleNia.genControl.client;

import ixleNia.genControl.client.util.Logger;

/**
 * Gets the server a nominee names and reports it to the Sieve. A nominee that no server answers
 * for is only logged.
 */
class GetServerThread extends Thread {
	private final Logger mf_rLogger;
	private final Sieve mf_rSieve;
	private final Nominee mf_rNominee;

	GetServerThread(ThreadGroup threadGroup, int iPriority, Logger logger, Sieve sieve, Nominee nominee) {
		super(threadGroup, "sieve-get-server(" + nominee.mf_strName + ")");
		setPriority(iPriority);
		setDaemon(true);
		mf_rLogger = logger;
		mf_rSieve = sieve;
		mf_rNominee = nominee;
	}

	public void run() {
		if (mf_rLogger.sieve) {
			mf_rLogger.sieve(this, "run () - begin");
		}
		try {
			// getServer parses the name as "host:port" and may return a server already connected
			// under another address, since servers are matched by ID.
			Server server = mf_rSieve.mf_rClient.getServer(mf_rNominee.mf_strName);
			mf_rSieve.gotServer(mf_rNominee, server);
		} catch (InterruptedException e) {
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "Interrupted");
			}
		} catch (ClientException e) {
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "No server for " + mf_rNominee + ": " + e);
			}
		} finally {
			// This runs after success, interruption and failure alike.
			mf_rSieve.endedThread(this);
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "run () - end");
			}
		}
	}
}
