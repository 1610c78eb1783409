package ixleNia.genControl.client;

import ixleNia.genControl.client.util.Logger;

/**
 * Runs a ProbeRoblet on one server for one listener and reports to the Sieve whether the server
 * has the units asked for. A server that fails the run counts as not good.
 */
class ProbeThread extends Thread {
	private final Logger mf_rLogger;
	private final Sieve mf_rSieve;
	private final Sieve.ListenerHandler mf_rListenerHandler;
	private final ServerListener mf_rServerListener;
	private final Server mf_rServer;
	private final Class<?>[][] mf_aaClass;

	ProbeThread(ThreadGroup threadGroup, int iPriority, Logger logger, Sieve sieve, Sieve.ListenerHandler listenerHandler, ServerListener serverListener, Server server, Class<?>[][] aaClass) {
		super(threadGroup, "sieve-probe(" + server + ")");
		setPriority(iPriority);
		setDaemon(true);
		mf_rLogger = logger;
		mf_rSieve = sieve;
		mf_rListenerHandler = listenerHandler;
		mf_rServerListener = serverListener;
		mf_rServer = server;
		mf_aaClass = aaClass;
	}

	public void run() {
		if (mf_rLogger.sieve) {
			mf_rLogger.sieve(this, "run () - begin");
		}
		try {
			boolean bGood;
			try {
				bGood = Boolean.TRUE.equals(mf_rServer.getSlot().run(new ProbeRoblet(mf_aaClass)));
			} catch (InterruptedException e) {
				// Reported all the same, so the Sieve drops this probe's entry; the flag set again
				// makes it drop the result.
				interrupt();
				bGood = false;
			} catch (Exception e) {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "Probe failed: " + e);
				}
				bGood = false;
			}
			mf_rSieve.probedServer(mf_rListenerHandler, mf_rServerListener, mf_rServer, bGood);
		} catch (InterruptedException e) {
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "Interrupted");
			}
		} finally {
			mf_rSieve.endedThread(this);
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "run () - end");
			}
		}
	}
}
