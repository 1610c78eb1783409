/*
 * Starts directory discovery on a separate starter thread and waits for it to finish. The
 * constructor runs that thread in a new child thread group one priority below the caller; the
 * thread builds the DiscoveryHandler. The constructor then joins it and rethrows any IOException
 * it recorded, and _Jini later shuts the handler down.
 */
package ixleNia.genControl.client.gM;

import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

public class
Jini
extends Thread
{
	private final Logger			mf_rLogger;
	private final Client			mf_rClient;
	private final DirectoryListener	mf_rDirectoryListener;
	private final int				mf_iPriority;
	private DiscoveryHandler		m_rDiscoveryHandler;
	private IOException				m_rIOException;

	public
	Jini
	(
		Logger				rLogger,
		ThreadGroup			rThreadGroup,
		Client				rClient,
		DirectoryListener	rDirectoryListener
	)
	throws
		IOException
	{
		super
		(
			new ThreadGroup (rThreadGroup, rThreadGroup.getName () + "-jini"),
			rThreadGroup.getName () + "-jini-starter"
		);
		mf_rLogger = rLogger;
		mf_rClient = rClient;
		mf_rDirectoryListener = rDirectoryListener;
		// One below the constructing thread's priority; the new group is capped at this value, so
		// groups and threads created under it cannot exceed it.
		mf_iPriority = currentThread ().getPriority () - 1;
		getThreadGroup ().setMaxPriority (mf_iPriority);
		setPriority (mf_iPriority);
		setDaemon (true);
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "start");
		}
		start ();
		boolean	bInterrupted = false;
		// Waits until the starter thread ends even if interrupted, then restores the interrupt
		// flag so the caller still sees it.
		for (;;)
		{
			try
			{
				join ();
				break;
			}
			catch (InterruptedException rException)
			{
				bInterrupted = true;
			}
		}
		if (bInterrupted)
		{
			currentThread ().interrupt ();
		}
		// run stores the failure instead of throwing it, because an exception in another thread
		// would not reach this caller; join makes the stored fields visible here.
		if (m_rIOException != null)
		{
			throw (m_rIOException);
		}
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "initialized");
		}
	}

	public void
	_Jini
	()
	{
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "_Jini");
		}
		// Reached only on an object whose constructor returned, so the handler was built.
		m_rDiscoveryHandler._DiscoveryHandler ();
	}

	public void
	run
	()
	{
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "BEGIN");
		}
		try
		{
			m_rDiscoveryHandler = new DiscoveryHandler
				(mf_iPriority, mf_rLogger, mf_rClient, mf_rDirectoryListener);
		}
		catch (IOException rIOException)
		{
			m_rIOException = rIOException;
		}
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "END");
		}
	}
}
