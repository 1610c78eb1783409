/*
 * Counts the nominees that currently resolve to one Server; Sieve drops the server once a decrease
 * brings the count to zero.
 */
package ixleNia.genControl.client;

import ixleNia.genControl.client.util.Logger;

class Tally {
	private final Logger mf_rLogger;
	public final Server mf_rServer;
	/**
	 * Starts at 0, the int default, until Sieve's first increase.
	 */
	private int m_iCount;
	Tally(Logger logger, Server server) {
		mf_rLogger = logger;
		mf_rServer = server;
	}
	void increase() {
		m_iCount ++;
		
		if (mf_rLogger.sieve) {
			mf_rLogger.sieve(this, m_iCount + " nominee(s) for " + mf_rServer);
		}
	}
	void decrease() {
		m_iCount --;
		
		if (mf_rLogger.sieve) {
			mf_rLogger.sieve(this, m_iCount + " nominee(s) left for " + mf_rServer);
		}
	}
	boolean isZero() {
		return m_iCount == 0;
	}
	public String toString() {
		return "Tally " + mf_rServer + " counts " + m_iCount;
	}
}
