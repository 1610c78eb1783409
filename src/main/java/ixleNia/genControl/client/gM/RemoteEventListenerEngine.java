/*
 * Remote listener that the registrar calls back for each lookup event; every event, whatever its
 * content, makes the dispatcher start a new Finder. The constructor exports the object on an
 * anonymous port, and _RemoteEventListenerEngine unexports it by force, so that no further events
 * reach it.
 */
package ixleNia.genControl.client.gM;

import ixleNia.genControl.client.util.Logger;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import net.jini.core.event.RemoteEvent;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.event.UnknownEventException;
import net.jini.core.lookup.ServiceID;

class RemoteEventListenerEngine
	implements RemoteEventListener
{

	//# CONSTRUCTION ###############################################################################

	RemoteEventListenerEngine (
		final Logger xf_rLogger,
		final FinderDispatcher xf_rFinderDispatcher,
		final ServiceID xf_rServiceID
		)
		throws RemoteException
	{
		mf_rLogger = xf_rLogger;
		mf_rFinderDispatcher = xf_rFinderDispatcher;
		mf_rServiceID = xf_rServiceID;

		// Port 0 lets RMI choose the port; a failure here throws RemoteException out of the
		// constructor.
		UnicastRemoteObject.exportObject (this, 0);
	}
	private final Logger mf_rLogger;
	private final FinderDispatcher mf_rFinderDispatcher;
	private final ServiceID mf_rServiceID;

	//# FINISH #####################################################################################

	void _RemoteEventListenerEngine ()
	{
		try
		{
			// With force true the object is unexported even while calls are in progress; a second
			// call throws NoSuchObjectException, which is only printed.
			UnicastRemoteObject.unexportObject (this, true);
		}
		catch (final NoSuchObjectException sf_rNoSuchObjectException)
		{
			sf_rNoSuchObjectException.printStackTrace ();
		}
	}

	//# RUN ########################################################################################

	public void notify (
		final RemoteEvent xf_rRemoteEvent
		)
		throws UnknownEventException, RemoteException
	{
		if (mf_rLogger.directories)
			mf_rLogger.directories (this, "Jini event " + mf_rServiceID);
		mf_rFinderDispatcher.spanFinder ();
	}

}
