/*
 * Keeps one Jini lookup registrar under watch on its own daemon thread. The constructor exports a
 * RemoteEventListenerEngine, enters itself in the shared RegistratorMap and starts the thread. run
 * checks the registrar by reading its locator, asks for change events on every item, starts a
 * first Finder and then renews the event lease until renewal fails or the thread is interrupted.
 * Every event starts another Finder through spanFinder, and all Finders of one registrar share the
 * NameMap and this registrar's name set. _Registrator stops the thread from outside; when run ends
 * on its own, its finally block removes the map entry and discards the registrar instead.
 */
package ixleNia.genControl.client.gM;

import ixleNia.genControl.client.connect.Name;
import ixleNia.genControl.client.util.Logger;

import java.rmi.RemoteException;
import java.util.HashSet;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.event.EventRegistration;
import net.jini.core.lease.Lease;
import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.LookupDiscovery;

class Registrator
	extends Thread
	implements FinderDispatcher
{

	//# CONSTRUCTION ###############################################################################

	Registrator (
		final ThreadGroup xf_rThreadGroup,
		final String xf_strName,
		final int xf_iPriority,
		final Logger xf_rLogger,
		final RegistratorMap xf_rRegistratorMap,
		final ServiceTemplate xf_rServiceTemplate,
		final ServiceTemplate xf_rServiceTemplate2,
		final ServiceRegistrar xf_rServiceRegistrar,
		final LookupDiscovery xf_rLookupDiscovery,
		final NameMap xf_rNameMap
		)
		throws RemoteException
	{
		super (
			xf_rThreadGroup,
			xf_rThreadGroup.getName () + "-" + xf_strName
			);
		setPriority (xf_iPriority);
		// Daemon, so a registrator thread that is still running never keeps the JVM from exiting.
		setDaemon (true);
		mf_rThreadGroup = xf_rThreadGroup;
		mf_iPriority = xf_iPriority;
		mf_rLogger = xf_rLogger;
		mf_rRegistratorMap = xf_rRegistratorMap;
		mf_rServiceTemplate = xf_rServiceTemplate;
		mf_rServiceTemplate2 = xf_rServiceTemplate2;
		mf_rServiceRegistrar = xf_rServiceRegistrar;
		mf_rLookupDiscovery = xf_rLookupDiscovery;
		mf_rNameMap = xf_rNameMap;

		mf_rHashSet_Name = new HashSet <Name> ();

		// Exporting the listener can throw RemoteException, which leaves the constructor before
		// the map entry is made and before the thread starts.
		mf_rRemoteEventListenerEngine = new RemoteEventListenerEngine (
			mf_rLogger, this, mf_rServiceRegistrar.getServiceID ()
			);

		// The entry is made before start so that the finally block of run can find it.
		// RegistratorMap.remove takes it out only while it still maps to this instance, so a newer
		// registrator for the same registrar keeps its entry.
		mf_rRegistratorMap.put (mf_rServiceRegistrar, this);

		// Started last, after every field is set, because run reads them.
		start ();
	}
	private final ThreadGroup mf_rThreadGroup;
	private final int mf_iPriority;
	private final Logger mf_rLogger;
	final private RegistratorMap mf_rRegistratorMap;
	private final ServiceTemplate mf_rServiceTemplate;
	private final ServiceTemplate mf_rServiceTemplate2;
	final private ServiceRegistrar mf_rServiceRegistrar;
	final private LookupDiscovery mf_rLookupDiscovery;
	private final NameMap mf_rNameMap;

	/**
	 * Name set handed to every Finder of this registrar; this class never reads it itself.
	 */
	final private HashSet <Name> mf_rHashSet_Name;

	final private RemoteEventListenerEngine mf_rRemoteEventListenerEngine;

	/**
	 * Builds a distinct name per call, for example "jini-registrator-#0-" followed by the service
	 * ID, then "#1" on the next call; synchronized on the class because the counter is static.
	 */
	static synchronized String createName (
		final ServiceID xf_rServiceID
		)
	{
		return "jini-registrator-#" + (ms_iCounter ++) + "-" + xf_rServiceID;
	}

	private static int ms_iCounter = 0;

	//# FINISH #####################################################################################

	void _Registrator ()
	{
		if (mf_rLogger.directories)
			mf_rLogger.directories (this, "_Registrator () begin");

		if (mf_rLogger.directories)
			mf_rLogger.directories (this, "finish");
		// Set before the interrupt so that the finally block of run skips removal, unexport and
		// discard, leaving those to this caller.
		m_bFinished = true;
		// The interrupt ends the wait in runRenewal, which then cancels the lease.
		interrupt ();

		try
		{
			// Waits for run to end, so a value of m_bClean set in its finally block is seen here.
			join ();
		}
		catch (final InterruptedException sf_rInterruptedException)
		{
			sf_rInterruptedException.printStackTrace ();
		}

		// The finally block of run unexports the listener only when run ended before m_bFinished
		// was set; otherwise the unexport happens here.
		if (!m_bClean)
		{
			mf_rRemoteEventListenerEngine._RemoteEventListenerEngine ();
			m_bClean = true;
		}

		if (mf_rLogger.directories)
			mf_rLogger.directories (this, "_Registrator () end");
	}
	private boolean m_bFinished = false;
	private boolean m_bClean = false;

	//# RUN ########################################################################################

	public void spanFinder ()
	{
		// Each call starts one more Finder thread; calls come once from runInner and then once per
		// remote event.
		new Finder (
			mf_rThreadGroup, mf_iPriority, mf_rLogger,
			mf_rServiceRegistrar, mf_rServiceTemplate, mf_rServiceTemplate2,
			mf_rNameMap, mf_rHashSet_Name
			).start ()
		;
	}

	public void run ()
	{
		if (mf_rLogger.directories)
			mf_rLogger.directories (this, "BEGIN");

		try
		{
			final LookupLocator sf_rLookupLocator;
			try
			{
				// A failing remote call here ends run before any event registration, so no lease
				// exists to cancel.
				sf_rLookupLocator = mf_rServiceRegistrar.getLocator ();
			}
			catch (final RemoteException sf_rRemoteException)
			{
				if (mf_rLogger.directories)
					mf_rLogger.directories (this, "Error getting Lookup locator: " + sf_rRemoteException);
				return;
			}
			if (mf_rLogger.directories)
				mf_rLogger.directories (this, sf_rLookupLocator);

			runInner ();
		}
		catch (final ThreadDeath sf_rThreadDeath)
		{
			if (mf_rLogger.directories)
				mf_rLogger.directories (this, sf_rThreadDeath);
		}
		finally
		{
			// False only when run ended on its own, through a failed call, a failed renewal or
			// ThreadDeath.
			if (!m_bFinished)
			{
				mf_rRegistratorMap.remove (mf_rServiceRegistrar, this);

				mf_rRemoteEventListenerEngine._RemoteEventListenerEngine ();
				m_bClean = true;

				// Drops the registrar from the LookupDiscovery so it is no longer held as
				// discovered.
				mf_rLookupDiscovery.discard (mf_rServiceRegistrar);
			}
		}

		if (mf_rLogger.directories)
			mf_rLogger.directories (this, "END");
	}

	private void runInner ()
	{
		if (mf_rLogger.directories)
			mf_rLogger.directories (this, "Registering Services - begin");

		final EventRegistration sf_rEventRegistration;
		try
		{
			// All three transitions are requested, so added, removed and changed matches all
			// trigger a new Finder. The requested lease is two minutes. Any item: the Finder also
			// reads RobletService items, whose change alone must raise an event too.
			sf_rEventRegistration = mf_rServiceRegistrar.notify (new ServiceTemplate (null, null, null), ServiceRegistrar.TRANSITION_MATCH_NOMATCH | ServiceRegistrar.TRANSITION_NOMATCH_MATCH | ServiceRegistrar.TRANSITION_MATCH_MATCH, mf_rRemoteEventListenerEngine, null, mfs_iLeaseMilliseconds);
		}
		catch (final RemoteException sf_rRemoteException)
		{
			if (mf_rLogger.directories)
				mf_rLogger.directories (this, "Error registering: " + sf_rRemoteException);
			return;
		}

		if (mf_rLogger.directories)
			mf_rLogger.directories (this, "Registering Services - end");

		// The first Finder starts only after the event registration succeeded, so a change made
		// while it runs still raises an event.
		spanFinder ();

		runLeasing (sf_rEventRegistration);
	}

	private void runLeasing (
		final EventRegistration xf_rEventRegistration
		)
	{
		if (mf_rLogger.directories)
			mf_rLogger.directories (this, "Run leasing");

		final Lease sf_rLease = xf_rEventRegistration.getLease ();
		try
		{
			runRenewal (sf_rLease);
		}
		catch (final InterruptedException sf_rInterruptedException)
		{
			if (mf_rLogger.directories)
				mf_rLogger.directories (this, "Interruption: Cancel leases");
			// Cancelling the event lease tells the registrar to stop sending events before the
			// thread ends.
			cancel (sf_rLease);
			if (mf_rLogger.directories)
				mf_rLogger.directories (this, "Interruption: Leases cancelled");
		}
	}

	private void runRenewal (
		final Lease xf_rLease
		)
		throws InterruptedException
	{
		do
		{
			// Waits two thirds of the time left on the lease, for example 80000 ms when the
			// granted lease ends in 120000 ms, leaving a third as margin. The expiration is read
			// anew each turn because the registrar may grant less than was asked.
			final int sf_iMSecondsWaitTime = (int) ((xf_rLease.getExpiration () - System.currentTimeMillis ()) * 2 / 3);
			synchronized (this)
			{
				if (mf_rLogger.directories)
					mf_rLogger.directories (this, "wait " + sf_iMSecondsWaitTime);
				// Nothing in this class notifies this monitor; the wait ends on timeout or on the
				// interrupt from _Registrator, which throws InterruptedException out of the loop.
				wait (sf_iMSecondsWaitTime);
			}

			if (mf_rLogger.directories)
				mf_rLogger.directories (this, "Run renewal");
		}
		// A failed renewal ends the loop normally, so run's finally block removes the entry and
		// discards the registrar.
		while (renew (xf_rLease))
			;
	}

	private boolean renew (
		final Lease xf_rLease
		)
	{
		try
		{
			// Each renewal asks for the same two minutes again.
			xf_rLease.renew (mfs_iLeaseMilliseconds);
			return true;
		}
		catch (final UnknownLeaseException sf_rUnknownLeaseException)
		{
			// An unknown lease means the registrar no longer holds it; all three failures end
			// renewal the same way.
			if (mf_rLogger.directories) mf_rLogger.directories (this, "Lease " + xf_rLease + " expired");
			return false;
		}
		catch (final RemoteException sf_rRemoteException)
		{
			if (mf_rLogger.directories) mf_rLogger.directories (this, sf_rRemoteException);
			return false;
		}
		catch (final LeaseDeniedException sf_rLeaseDeniedException)
		{
			if (mf_rLogger.directories) mf_rLogger.directories (this, sf_rLeaseDeniedException);
			return false;
		}
	}

	private void cancel (
		final Lease xf_rLease
		)
	{
		try
		{
			// Failures are only logged; the thread ends either way.
			xf_rLease.cancel ();
		}
		catch (final RemoteException sf_rRemoteException)
		{
			if (mf_rLogger.directories) mf_rLogger.directories (this, sf_rRemoteException);
		}
		catch (final UnknownLeaseException sf_rUnknownLeaseException)
		{
			if (mf_rLogger.directories) mf_rLogger.directories (this, sf_rUnknownLeaseException);
		}
	}

	/////////////////////////////////////////////////////////////////////////////

	private static final int mfs_iLeaseMilliseconds = 2 * 60 * 1000;

}
