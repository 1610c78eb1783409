/*
 * Watchdog thread that sleeps Times.KILL ms (20 s) per round and checks whether dontKill was
 * called since the last check. If not, it interrupts every thread in its group and ends.
 */
package ixleNia.genControl.client.util.jini.far;

class KillThread
extends Thread
{

	KillThread(
		String strName,
		Logger rLogger
	) {
		super(strName + "-kill");
		this.mf_rLogger = rLogger;
	}
	private final Logger mf_rLogger;

	@Override
	public void run() {
		if (mf_rLogger.log) mf_rLogger.log(this, "TRY");	
		try {
			for (;;) {
				if (mf_rLogger.log) mf_rLogger.log(this, "SLEEP " + Times.KILL/1000 + " seconds ...");	
				sleep(Times.KILL);
				if (mf_rLogger.log) mf_rLogger.log(this, "... slept " + Times.KILL/1000 + " seconds");
				
				// no dontKill() call since the last round: end the roblet
				if (!m_bAlife) {
					String strMessage = "Not alife anymore";
					if (mf_rLogger.log) mf_rLogger.log(this, strMessage);	
					// the roblet ends when all its threads have ended
					getThreadGroup().interrupt();
					throw new RuntimeException(strMessage);
				}
				
				// Cleared after each check so the next round needs a fresh call; with no calls at
				// all the roblet ends after the second round, about 40 s.
				m_bAlife = false;
			}
		}
		catch (InterruptedException interruptedException) {
			// An interrupt from outside ends the watchdog quietly, with no group interrupt.
			if (mf_rLogger.log) mf_rLogger.log(this, "INTERRUPTED");	
		}
		finally {
			if (mf_rLogger.log) mf_rLogger.log(this, "FINALLY");	
		}
	}

	/**
	 * Volatile because dontKill runs on a remote-call thread while run reads it here; starts true
	 * so the first round always passes.
	 */
	private volatile boolean m_bAlife = true;
	void dontKill() {
		m_bAlife = true;
	}

}
