/*
 * Runs one registrar's life cycle in a loop. A LoadThread yields a Far, and a LifeThread keeps it
 * alive until it stops answering. The origin is then revoked, and the store is asked whether the
 * registrar is still wanted. If it is, the thread waits a random 0 to 4999 ms and loads again. A
 * null Far, a stop answer or an interrupt ends the thread.
 */
package ixleNia.genControl.client.util.jini.near;

import ixleNia.genControl.base.jini.Log;
import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.util.jini.far.Far;

import org.roblet.directory.jini.core.RobletRegistrar;

class RegistrarThread extends Thread
{
	private final Log mf_rLog;
	private final String mf_strName;
	private final Client mf_rClient;
	private final RegistrarStore mf_rRegistrarStore;
	private final RobletRegistrar mf_rRobletRegistrar;
	
	RegistrarThread
	(
		Log rLog,
		String strName,
		Client rClient,
		RegistrarStore rRegistrarStore,
		RobletRegistrar rRobletRegistrar
	)
	{
		// Its name is the prefix for the load and life threads, e.g. "registrar-r-load".
		super("registrar-" + rRobletRegistrar);
		setDaemon(true);
		
		mf_rLog = rLog;
		mf_strName = strName;
		mf_rClient = rClient;
		mf_rRegistrarStore = rRegistrarStore;
		mf_rRobletRegistrar = rRobletRegistrar;
	}
	
	public void run()
	{
		if(mf_rLog.log)
		{
			mf_rLog.log(this, /*s*/"BEGIN");
		}
		
		try
		{
			while(true)
			{
				// run
				
				Far rFar;
				LoadThread rLoadThread = new LoadThread
				(
					getName(),
					mf_rLog,
					mf_strName,
					mf_rClient,
					mf_rRobletRegistrar
				);
				
				rFar = rLoadThread.runAndGetFar(mf_rRegistrarStore);
				
				// Null arrives both when loading failed and when the store asked to stop; either
				// way the loop ends.
				if(null == rFar)
				{
					break;
				}
				
				// dontKill and bail out
				
				{
					LifeThread rLifeThread = new LifeThread(getName(), mf_rLog, rFar);

					try
					{
						// Returns normally only after Far stayed unreachable for a full 20-second
						// window.
						rLifeThread.runAndObserve();
					}
					finally
					{
						// Placed in finally so the life thread stops and the origin is revoked
						// even when observing is interrupted.
						rLifeThread.interrupt();
						rLoadThread.unrun();
					}
				}
				
				if(mf_rRegistrarStore.doBreak(mf_rRobletRegistrar))
				{
					break;
				}
				
				// Random pause before the next load, so reloads after an outage do not all start
				// at once.
				sleep((int)(Math.random()*5000));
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
				mf_rLog.log(this, /*s*/"END");
			}
		}
	}
	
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
