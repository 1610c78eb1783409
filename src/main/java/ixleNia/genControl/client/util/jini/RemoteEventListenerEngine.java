/*
 * Receives the lookup registrar's remote events for one registrator and turns each into a new
 * search by calling spanFinder on its dispatcher. The object is exported on construction, so it
 * can be passed to ServiceRegistrar.notify, and unexported by _RemoteEventListenerEngine. The
 * handback constants NEW, CHANGED and DELETED identify which registration an event belongs to, and
 * only a DELETED or unrecognized one also reaches the deletion listener.
 */
package ixleNia.genControl.client.util.jini;

import ixleNia.genControl.base.jini.Log;

import java.io.IOException;
import java.rmi.MarshalledObject;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import net.jini.core.event.RemoteEvent;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.event.UnknownEventException;
import net.jini.core.lookup.ServiceID;

class RemoteEventListenerEngine implements RemoteEventListener {

    //////////////////////////////////////
    // Event listener
    //////////////////////////////////////

    // CONSTRUCTION
    //////////////////////////////////////

    RemoteEventListenerEngine(Log log, FinderDispatcher finderDispatcher, ServiceID serviceID, DeletionListener deletionListener) throws RemoteException {

	this.log = log;
	this.finderDispatcher = finderDispatcher;
	this.serviceID = serviceID;
	this.deletionListener = deletionListener;
	// Port 0 lets RMI pick an anonymous port; a failed export makes construction throw
	// RemoteException.
	UnicastRemoteObject.exportObject(this, 0);
    }

    void _RemoteEventListenerEngine() {
	try {
	    // force unexports even while calls are still in progress.
	    UnicastRemoteObject.unexportObject(this, true/*force*/);
	} catch (NoSuchObjectException ex) {
	    ex.printStackTrace();
	}
    }

    // end of CONSTRUCTION
    //////////////////////////////////////

    // EVENT
    //////////////////////////////////////

    public void notify(RemoteEvent e) throws UnknownEventException, RemoteException {
    	if (log.log)
    	    log.log(this, "Jini event " + serviceID);

	MarshalledObject object = e.getRegistrationObject();
	// MarshalledObject equality compares serialized forms, so a handback that came back through
	// the registrar still equals the constant.
	if (object.equals(NEW)) {
	    if (log.log)
		log.log(this, "NEW");
	} else if (object.equals(CHANGED)) {
	    if (log.log)
		log.log(this, "CHANGED");
	} else /*DELETED*/ {
	    if (log.log)
		log.log(this, "DELETED");
	    // Any handback other than NEW or CHANGED is handled as DELETED.
	    if (deletionListener != null)
		deletionListener.notifyDeletion();
	}

	// Every event, of whichever kind, starts a new search.
	finderDispatcher.spanFinder();
    }

    // end of EVENT
    //////////////////////////////////////

    private final Log log;
    private final FinderDispatcher finderDispatcher;
    private final ServiceID serviceID;
    private final DeletionListener deletionListener;

    public static final MarshalledObject NEW, CHANGED, DELETED;
    static {
	MarshalledObject
	    newObject = null,
	    changedObject = null,
	    deletedObject = null;
	try {
	    // The values 0, 1 and 2 only need to differ, so that their serialized forms differ.
	    newObject = new MarshalledObject(new Integer(0));
	    changedObject = new MarshalledObject(new Integer(1));
	    deletedObject = new MarshalledObject(new Integer(2));
	} catch (IOException e) {
	    e.printStackTrace();
	    System.exit(-1);
	} finally {
	    // Assigning in finally gives each final constant exactly one assignment on every path.
	    NEW = newObject;
	    CHANGED = changedObject;
	    DELETED = deletedObject;
	}
    }

    //////////////////////////////////////
    // end of Event listener
    //////////////////////////////////////
}
