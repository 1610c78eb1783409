/*
 * Watchdog that ends the roblet when the client stops calling dontKill. Every Times.KILL
 * milliseconds it checks a flag that dontKill sets and this thread clears. If no call came in
 * between, it interrupts its whole thread group and then ends with a RuntimeException.
 */
package ixleNia.genControl.client.gM.far;

class KillThread
	extends Thread
{

	//#############################################################################################

	KillThread (
		final String xf_strRoblet,
		final Logger xf_rLogger
		)
	{
		super (xf_strRoblet + "-kill");

		mf_rLogger = xf_rLogger;
	}
	private final Logger mf_rLogger;

	//#############################################################################################

	public void run ()
	{
		if (mf_rLogger.log)
			mf_rLogger.log (this, "TRY");
		try
		{
			while (true)
			{
				if (mf_rLogger.log)
					mf_rLogger.log (this, "SLEEP " + Times.KILL/1000 + " seconds ...");
				sleep (Times.KILL);
				if (mf_rLogger.log)
					mf_rLogger.log (this, "... slept " + Times.KILL/1000 + " seconds");

				if (!m_bAlife)
				{
					final String sf_strMessage = "Not alife anymore";
					if (mf_rLogger.log)
						mf_rLogger.log (this, sf_strMessage);
					// the roblet ends when all its threads have ended
					getThreadGroup ().interrupt ();
					throw new RuntimeException (sf_strMessage);
				}

				m_bAlife = false;
			}
		}
		catch (final InterruptedException sf_rInterruptedException)
		{
			if (mf_rLogger.log)
				mf_rLogger.log (this, "INTERRUPTED");
		}
		finally
		{
			if (mf_rLogger.log)
				mf_rLogger.log (this, "FINALLY");
		}
	}

	/**
	 * Volatile because dontKill runs on a remote call thread. Because it starts true, the first
	 * 20-second check passes, so the roblet lives at least 40 seconds without any call.
	 */
	private volatile boolean m_bAlife = true;

	void dontKill ()
	{
		m_bAlife = true;
	}

}
