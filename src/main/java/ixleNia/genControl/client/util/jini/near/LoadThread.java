/*
 * Loads a roblet onto the server of one registrar and hands back its Far proxy. The load thread
 * gets a Server from the Client, takes a Slot, offers an OriginImpl through it and runs a
 * DirectoryRoblet; it then obtains Far. runAndGetFar starts the thread on the caller's behalf and
 * joins it in 10-second steps. It returns Far once the thread ends, or interrupts it and returns
 * null when the store says the registrar was removed. unrun revokes the origin after the caller is
 * done with Far.
 */
package ixleNia.genControl.client.util.jini.near;

import ixleNia.genControl.base.jini.Log;
import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.Server;
import ixleNia.genControl.client.Slot;
import ixleNia.genControl.client.util.jini.far.DirectoryRoblet;
import ixleNia.genControl.client.util.jini.far.Far;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.roblet.directory.jini.core.RobletRegistrar;

class LoadThread extends Thread
{
	private final Log mf_rLog;
	private final String mf_strServerName;
	private final Client mf_rClient;
	private final RobletRegistrar mf_rRobletRegistrar;
	private final String mf_strServer;
	
	LoadThread
	(
		String strName, Log rLog, String strServerName, Client rClient, RobletRegistrar rRobletRegistrar
	)
	{
		super(strName + "-load");
		setDaemon(true);
		
		mf_rLog = rLog;
		mf_strServerName = strServerName;
		mf_rClient = rClient;
		mf_rRobletRegistrar = rRobletRegistrar;
		// The server name is read once here and used for every later lookup and name.
		mf_strServer = mf_rRobletRegistrar.getServerName();
	}
	
	public void run()
	{
		if(mf_rLog.log)
		{
			mf_rLog.log(this, /*s*/"TRY");
		}
		
		try
		{
			Server rServer;

			{
				if(mf_rLog.log)
				{
					mf_rLog.log(this, /*s*/"Get server ...");
				}
				
				rServer = mf_rClient.getServer(mf_strServer);
				
				if(mf_rLog.log)
				{
					mf_rLog.log(this, /*s*/"... got server " + rServer);
				}
			}
			
			{
				if(mf_rLog.log)
				{
					mf_rLog.log(this, /*s*/"Get slot ...");
				}
				
				m_rSlot = rServer.getSlot();
				
				if(mf_rLog.log)
				{
					mf_rLog.log(this, /*s*/"... got slot " + m_rSlot);
				}
			}
			
			// One timestamp, such as "[14:03:07.250]", tags both the origin name and the roblet
			// name.
			// The formatter is shared by the load threads of all registrars.
			String strTimestamp;
			synchronized (ms_rSimpleDateFormat) {
				strTimestamp = ms_rSimpleDateFormat.format(new Date());
			}
			{
				// The origin name is the server name plus the timestamp, e.g.
				// "srv-[14:03:07.250]".
				m_rOriginImpl = new OriginImpl(mf_rLog, mf_strServer + "-" + strTimestamp);
				// Stays offered after run ends; only unrun revokes it.
				m_rSlot.offerRemote(m_rOriginImpl);
				
				if(mf_rLog.log)
				{
					mf_rLog.log(this, /*s*/"Running roblet " + strTimestamp + " ...");
				}
				
				m_rSlot.run
				(
					new DirectoryRoblet
					(
						mf_rLog.log,
						InetAddress.getLocalHost().getHostAddress() + "-" + strTimestamp,
						mf_strServerName
					)
				);
				
				if(mf_rLog.log)
				{
					mf_rLog.log(this, /*s*/"... finished running roblet " + strTimestamp);
				}
			}
			
			// Reached only when every step above succeeded; any exception leaves m_rFar null.
			m_rFar = (Far)m_rSlot.obtainProxy(Far.class);
		}
		catch(InterruptedException e)
		{
			if(mf_rLog.log)
			{
				mf_rLog.log(this, /*s*/"INTERRUPTED");
			}
		}
		catch(Exception e)
		{
			// Any other failure is logged and swallowed, so runAndGetFar returns null.
			if(mf_rLog.log)
			{
				mf_rLog.log(this, e);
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

	/**
	 * SimpleDateFormat is not thread-safe, which is why each use locks it.
	 */
	private static SimpleDateFormat ms_rSimpleDateFormat =
		new SimpleDateFormat(/*s*/"[HH:mm:ss.SSS]");
	
	/**
	 * Set by the load thread and read by the caller after join; join makes these writes visible.
	 */
	private Slot m_rSlot;
	private OriginImpl m_rOriginImpl;
	private Far m_rFar;
	
	/**
	 * Returns null both when loading failed and when the registrar was removed while loading ran.
	 */
	Far runAndGetFar(RegistrarStore rRegistrarStore) throws InterruptedException
	{
		if(mf_rLog.log)
		{
			mf_rLog.log(this, /*s*/"START " + getName());
		}
		
		start();
		
		while(true)
		{
			if(mf_rLog.log)
			{
				mf_rLog.log(this, /*s*/"JOIN " + getName() + " for " + 10 + " seconds ...");
			}
			
			join(10000);
			
			if(mf_rLog.log)
			{
				mf_rLog.log(this, /*s*/"... joined " + getName() + " for " + 10 + " seconds");
			}
			
			if(false == isAlive())
			{
				return m_rFar;
			}
			else
			{
				// When this is true, the store has already dropped this registrar's thread entry.
				if(rRegistrarStore.doBreak(mf_rRobletRegistrar))
				{
					break;
				}
			}
		}
		
		if(mf_rLog.log)
		{
			mf_rLog.log(this, /*s*/"INTERRUPT " + getName());
		}
		
		interrupt();
		
		if(mf_rLog.log)
		{
			mf_rLog.log(this, /*s*/"JOIN " + getName() + " ...");
		}
		
		// Waits with no time limit for run to notice the interrupt and end.
		join();
		
		if(mf_rLog.log)
		{
			mf_rLog.log(this, /*s*/"... joined " + getName());
		}
		
		return null;
	}
	
	/**
	 * Does nothing if loading never reached a slot.
	 */
	void unrun()
	{
		if(m_rSlot != null)
		{
			m_rSlot.revokeRemote(m_rOriginImpl);
		}
	}
}
