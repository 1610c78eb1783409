/*
 * Keeps a remote Far alive and reports when it stops answering. The daemon thread calls dontKill
 * every 10 seconds and sets m_bOK after each call that succeeds. runAndObserve runs on the
 * caller's thread: it starts that thread, clears the flag, and checks it every 20 seconds. Once a
 * whole 20-second window passes with no successful call, it interrupts the thread and returns.
 */
package ixleNia.genControl.client.util.jini.near;

import ixleNia.genControl.base.jini.Log;
import ixleNia.genControl.client.util.jini.far.Far;

class LifeThread extends Thread
{
	/**
	 * Written by both threads, so it is volatile: the observer clears it and the life thread sets
	 * it again.
	 */
	public volatile boolean m_bOK = true;
	
	private final Log mf_rLog;
	private final Far mf_rFar;
	
	LifeThread(String strName, Log rLog, Far rFar)
	{
		super(strName + "-life");
		setDaemon(true);
		
		mf_rLog = rLog;
		mf_rFar = rFar;
	}
	
	public void run()
	{
		if(mf_rLog.log)
		{
			mf_rLog.log(this, /*s*/"TRY");
		}
		
		try
		{
			while(true)
			{
				// Returns only after a call succeeds, so the flag below is set only when Far
				// answered.
				far_dontKill();
				m_bOK = true;
				sleep(10000);
			}
		}
		catch(InterruptedException e)
		{
			if(mf_rLog.log)
			{
				mf_rLog.log(this, /*s*/"INTERRUPTED");
			}
		}
		finally
		{
			if(mf_rLog.log)
			{
				mf_rLog.log(this, /*s*/"FINALLY");
			}
		}
	}
	
	private void far_dontKill() throws InterruptedException
	{
		while(true)
		{
			try
			{
				if(mf_rLog.log)
				{
					mf_rLog.log(this, /*s*/"CALL Far.dontKill()  ...");
				}
				
				try
				{
					mf_rFar.dontKill();
				}
				finally
				{
					if(mf_rLog.log)
					{
						mf_rLog.log(this, /*s*/"... called Far.dontKill()");
					}
				}
				
				break;
			}
			catch(RuntimeException e)
			{
				// An interrupt wrapped in a RuntimeException is unwrapped, so an interrupt during
				// the remote call still ends run.
				if(e.getCause() instanceof InterruptedException)
				{
					throw (InterruptedException)e.getCause();
				}
				else
				{
					if(mf_rLog.log)
					{
						mf_rLog.log(this, e);
					}
					
					// Waits a random 0 to 4999 ms, then retries; m_bOK stays unset meanwhile, so
					// repeated failures trip the observer.
					sleep((int)(Math.random()*5000));
				}
			}
		}
	}
	
	void runAndObserve() throws InterruptedException
	{
		if(mf_rLog.log)
		{
			mf_rLog.log(this, /*s*/"START " + getName());
		}
		
		start();
		
		while(true)
		{
			// Cleared before each 20-second window; only a successful dontKill inside that window
			// sets it again.
			m_bOK = false;
			
			sleep(20000);
			
			if(m_bOK)
			{
				if(mf_rLog.log)
				{
					mf_rLog.log(this, /*s*/"Roblet is fine");
				}
			}
			else
			{
				if(mf_rLog.log)
				{
					mf_rLog.log(this, /*s*/"Roblet is unreachable");
				}
				
				break;
			}
		}
		
		if(mf_rLog.log)
		{
			mf_rLog.log(this, /*s*/"INTERRUPT " + getName());
		}
		
		interrupt();
	}
	
	/**
	 * Takes an int, so calls with int arguments pick this logging overload rather than
	 * Thread.sleep(long).
	 */
	private void sleep(int iMillis) throws InterruptedException
	{
		if(mf_rLog.log)
		{
			mf_rLog.log(this, /*s*/"SLEEP " + (iMillis/1000) + " seconds ...");
		}
		
		Thread.sleep(iMillis);
		
		if(mf_rLog.log)
		{
			mf_rLog.log(this, /*s*/"... slept " + (iMillis/1000) + " seconds");
		}
	}
}
