/*
 * Runs one daemon thread per lookup registrar: it registers the own service item, if any, with a
 * two-minute lease, registers three event leases for the template, if any, starts a Finder, and
 * then renews every lease until a renewal fails or the thread is interrupted. Remote events reach
 * RemoteEventListenerEngine, which calls back spanFinder, so each change starts a fresh search.
 * There are two ways out: _Registrator sets finished, interrupts and joins, so the leases are
 * cancelled while the map entry and the registrar stay. A spontaneous end leaves finished false,
 * and run's finally removes the entry, unexports the listener and discards the registrar.
 */
package ixleNia.genControl.client.util.jini;

import ixleNia.genControl.base.jini.Log;

import java.rmi.RemoteException;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.event.EventRegistration;
import net.jini.core.lease.Lease;
import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceRegistration;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.LookupDiscovery;

class Registrator extends Thread implements FinderDispatcher {

    //////////////////////////////////////
    // Registrator
    //////////////////////////////////////

    // CONSTRUCTION
    //////////////////////////////////////

    Registrator(ThreadGroup threadGroup, int priority, Log log, RegistratorMap registratorMap, ServiceItem serviceItem, ServiceTemplate serviceTemplate, ServiceRegistrar serviceRegistrar, OccupantManager occupantManager, RegistratorDispatcher registratorDispatcher, LookupDiscovery lookupDiscovery, DeletionListener deletionListener) throws RemoteException {

	// The static counter numbers each thread name; the registrar's service ID shows which lookup
	// service it serves.
	super(threadGroup, "Jini registrator (" + ++counter + ") " + serviceRegistrar.getServiceID());
	setPriority(priority);
	// As a daemon, a thread sitting in its renewal wait does not keep the JVM alive.
	setDaemon(true);

	// save
	this.threadGroup = threadGroup;
	this.priority = priority;
	this.log = log;
	this.registratorMap = registratorMap;
	this.serviceItem = serviceItem;
	this.serviceTemplate = serviceTemplate;
	this.serviceRegistrar = serviceRegistrar;
	this.occupantManager = occupantManager;
	this.registratorDispatcher = registratorDispatcher;
	this.lookupDiscovery = lookupDiscovery;

	// create
	if (this.serviceTemplate != null)
	    remoteEventListenerEngine = new RemoteEventListenerEngine(this.log, this, this.serviceRegistrar.getServiceID(), deletionListener);
	else
	    remoteEventListenerEngine = null;
	// The entry is made before start(), so run's cleanup can find it; a later registrator for the
	// same registrar replaces it.
	this.registratorMap.put(this.serviceRegistrar, this);

	// start
	start();
    }

    private static int counter = 0;

    /**
     * Stops the thread from outside and blocks until it has ended; called on the registrator's own
     * thread, join would wait on itself forever.
     */
    void _Registrator() {

	// Setting finished tells run()'s finally block to skip its own cleanup, so the map entry and
	// the registrar stay as they are. It is set before the interrupt, which the thread then sees.
	if (log.log)
	    log.log(this, "finish");

	// memo thread's death
	finished = true;

	// stop thread
	interrupt();

	// wait for thread's death
	// must die first and then unexport RemoteEventListenerEngine
	try {
	    // join also makes run's write of clean visible here, so only one of the two paths
	    // unexports the listener.
	    join();
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}

	// unexport listener only when not already discarded
	if (!clean && (serviceTemplate != null)) {
	    remoteEventListenerEngine._RemoteEventListenerEngine();
	}
    }

    /**
     * volatile because _Registrator writes it on another thread while run reads it in its finally
     * block.
     */
    private volatile boolean finished = false;
    /**
     * Set only by run's cleanup path; _Registrator reads it only after join.
     */
    private boolean clean = false;

    // end of CONSTRUCTION
    //////////////////////////////////////

    //////////////////////////////////////
    // FinderDispatcher
    //////////////////////////////////////

    public void spanFinder() {
	// Each call starts a separate Finder thread that is neither kept nor awaited, so overlapping
	// calls run overlapping searches.
	new Finder(threadGroup, priority, log, serviceRegistrar, serviceTemplate, occupantManager, this).start();
    }

    // end of FinderDispatcher
    //////////////////////////////////////

    //////////////////////////////////////
    // Thread
    //////////////////////////////////////

    private final ThreadGroup threadGroup;
    private final int priority;
    private final Log log;
    private final RegistratorMap registratorMap;
    private final ServiceItem serviceItem;
    private final ServiceTemplate serviceTemplate;
    private final ServiceRegistrar serviceRegistrar;
    private final OccupantManager occupantManager;
    private final RegistratorDispatcher registratorDispatcher;
    private final LookupDiscovery lookupDiscovery;
    private final RemoteEventListenerEngine remoteEventListenerEngine;

    /**
     * 1 * 60 * 2 * 1000 = 120000 ms, two minutes, used for the first lease requests and for every
     * renewal.
     */
    private static final int LEASE_MILLISECONDS = 1 * 60 * 2 * 1000/*msec*/;

    // THREAD
    //////////////////////////////////////

    public void run() {

	if (log.log)
	    log.log(this, "begin");

	try {

	    final LookupLocator locator;
	    // The locator is only logged, yet a RemoteException here already ends the thread, and the
	    // finally block treats that as a spontaneous disconnection.
	    try {
		locator = serviceRegistrar.getLocator();
	    } catch (RemoteException exception) {
		if (log.log)
		    log.log(this, "Error getting Lookup locator: " + exception);
		return;
	    }
	    if (log.log)
		log.log(this, locator);

	    runInner();

	} catch (ThreadDeath death) {
	    // Catching ThreadDeath lets a stopped thread end quietly while the finally block still
	    // runs.
	    if (log.log)
		log.log(this, death); // ok
	} finally {
	    // Reached after every return above too: a failed locator fetch, a failed registration, a
	    // rejected ID or a failed renewal.
	    if (!finished) {
		// exit on "spontaneous" disconnections
		registratorMap.remove(serviceRegistrar, this);
		// The engine exists only when a template was given, so every use of it is guarded by the
		// same test.
		if (serviceTemplate != null)
		    remoteEventListenerEngine._RemoteEventListenerEngine();
		// Tells a later _Registrator that the listener is already unexported.
		clean = true;
		// Discarding lets LookupDiscovery report this registrar as discovered again when it is
		// next found.
		lookupDiscovery.discard(serviceRegistrar);
	    }
	}

	if (log.log)
	    log.log(this, "ended");
    }

    // end of THREAD
    //////////////////////////////////////

    //////////////////////////////////////
    // Actions
    //////////////////////////////////////

    // main entry
    /////////////////////////////////////////

    private void runInner() {

	if (log.log)
	    log.log(this, "Registering Services - begin");

	// These finals are assigned on every path through the try; each is null when its item or
	// template is absent.
	final ServiceRegistration needyRegistration;
	final EventRegistration newRegistration, changedRegistration, deletedRegistration;
	try {

	    // register service
	    needyRegistration = (serviceItem == null) ?
		null :
		serviceRegistrar.register(serviceItem, LEASE_MILLISECONDS);
	    if (serviceItem != null) {
		// A non-null serviceItem means register was called, so needyRegistration is non-null here.
		ServiceID id = needyRegistration.getServiceID();
		if (log.log)
		    log.log(this, id);
		// The dispatcher decides whether the ID from this registrar fits; on false, the fresh
		// registration is withdrawn by cancelling its lease, and a successor is requested for the
		// same registrar.
		if (! registratorDispatcher.setServiceID(id)) {
		    // The ID is not usable. Sorry.
		    if (log.log)
			log.log(this, "The service ID is not usable.");
		    try {
			needyRegistration.getLease().cancel();
		    } catch (UnknownLeaseException exception) {
			if (log.log)
			    log.log(this, exception);
		    } catch (RemoteException exception) {
			if (log.log)
			    log.log(this, exception);
		    }
		    if (log.log)
			log.log(this, "Starting new registrator.");
		    // start another registrator thread and leave this one
		    registratorDispatcher.spanRegistrator(serviceRegistrar);
		    // run's finally then runs with finished false; RegistratorMap.remove drops the entry
		    // only if it still maps to this registrator, so a successor that has already put
		    // itself there keeps it.
		    return;
		}
	    }

	    // register event listeners
	    if (serviceTemplate != null) {
		// The three transitions cover a matching service appearing, changing and vanishing; the
		// handback passed with each lets RemoteEventListenerEngine.notify tell the events apart.
		newRegistration = serviceRegistrar.notify(serviceTemplate,
							  ServiceRegistrar.TRANSITION_NOMATCH_MATCH,
							  remoteEventListenerEngine,
							  RemoteEventListenerEngine.NEW,
							  LEASE_MILLISECONDS);
		changedRegistration = serviceRegistrar.notify(serviceTemplate,
							      ServiceRegistrar.TRANSITION_MATCH_MATCH,
							      remoteEventListenerEngine,
							      RemoteEventListenerEngine.CHANGED,
							      LEASE_MILLISECONDS);
		deletedRegistration = serviceRegistrar.notify(serviceTemplate,
							      ServiceRegistrar.TRANSITION_MATCH_NOMATCH,
							      remoteEventListenerEngine,
							      RemoteEventListenerEngine.DELETED,
							      LEASE_MILLISECONDS);
	    } else {
		    newRegistration = null;
		    changedRegistration = null;
		    deletedRegistration = null;
	    }

	} catch (RemoteException exception) {
	    // A failed register or notify ends the thread before any renewal; leases granted so far
	    // are not cancelled here.
	    if (log.log)
		log.log(this, "Error registering: " + exception);
	    return;
	}

	if (log.log)
	    log.log(this, "Registering Services - end");

	// start searching for service proxies of interest
	/////////////////////////////////////////

	if (serviceTemplate != null)
	    spanFinder();

	// run the leases
	/////////////////////////////////////////

	runLeasing(needyRegistration, newRegistration, changedRegistration, deletedRegistration);
    }

    /**
     * Takes the lease from each non-null registration and hands them all to runRenewal; only an
     * interruption leads to cancelling them, while a failed renewal returns without cancelling.
     */
    private void runLeasing(ServiceRegistration needyRegistration, EventRegistration newRegistration, EventRegistration changedRegistration, EventRegistration deletedRegistration) {

	Lease needyLease;
	if (needyRegistration != null) {
	    /* save the lease for use in the renewal loop and
	     * cancellation upon interruption
	     */
	    needyLease = needyRegistration.getLease();
	    if (log.log)
		log.log(this, "Lease " + needyLease + " received");
	} else
	    needyLease = null;

	Lease newLease;
	if (newRegistration != null) {
	    newLease = newRegistration.getLease();
	    if (log.log)
		log.log(this, "Lease " + newLease + " received");
	} else
	    newLease = null;

	Lease changedLease;
	if (changedRegistration != null) {
	    changedLease = changedRegistration.getLease();
	    if (log.log)
		log.log(this, "Lease " + changedLease + " received");
	} else
	    changedLease = null;

	Lease deletedLease;
	if (deletedRegistration != null) {
	    deletedLease = deletedRegistration.getLease();
	    if (log.log)
		log.log(this, "Lease " + deletedLease + " received");
	} else
	    deletedLease = null;

	try {

	    runRenewal(needyLease, newLease, changedLease, deletedLease);

	} catch (InterruptedException exception) {
	    
	    // An interrupt from _Registrator surfaces as InterruptedException from wait, even when it
	    // was set before the wait began, so the leases are cancelled at the registrar rather than
	    // left to run out.
	    if (log.log)
		log.log(this, "Interruption: Cancel leases");
	    if (needyLease != null)
		cancel(needyLease);
	    if (newLease != null)
		cancel(newLease);
	    if (changedLease != null)
		cancel(changedLease);
	    if (deletedLease != null)
		cancel(deletedLease);
	    if (log.log)
		log.log(this, "Interruption: Leases cancelled");
	} // end of catch
    }

    /**
     * Example: the own lease has 90000 ms left and each event lease 120000 ms, giving waits of
     * 60000, 80000, 80000 and 80000, so the loop sleeps 60000 ms and then renews all four to
     * 120000 ms.
     */
    private void runRenewal(Lease needyLease, Lease newLease, Lease changedLease, Lease deletedLease) throws InterruptedException {
	/* renewal loop - keeps the registration alive
	 * until a renewal fails
	 */
	for (;;) {

	    // wait
	    /////////////////////////////////////////

	    // wait for two thirds of the shortest remaining lease time
	    long needyDuration;
	    if (needyLease != null) {
		needyDuration = needyLease.getExpiration() - System.currentTimeMillis();
		if (log.log)
		    log.log(this, "Lease " + needyLease + " expires in " + needyDuration + " milliseconds");
	    } else
		needyDuration = LEASE_MILLISECONDS;
	    long newDuration;
	    if (newLease != null) {
		newDuration = newLease.getExpiration() - System.currentTimeMillis();
		if (log.log)
		    log.log(this, "Lease " + newLease + " expires in " + newDuration + " milliseconds");
	    } else
		newDuration = LEASE_MILLISECONDS;
	    long changedDuration;
	    if (changedLease != null) {
		changedDuration = changedLease.getExpiration() - System.currentTimeMillis();
		if (log.log)
		    log.log(this, "Lease " + changedLease + " expires in " + changedDuration + " milliseconds");
	    } else
		changedDuration = LEASE_MILLISECONDS;
	    long deletedDuration;
	    if (deletedLease != null) {
		deletedDuration = deletedLease.getExpiration() - System.currentTimeMillis();
		if (log.log)
		    log.log(this, "Lease " + deletedLease + " expires in " + deletedDuration + " milliseconds");
	    } else
		deletedDuration = LEASE_MILLISECONDS;

	    // Two thirds leaves the last third of the remaining time for the renewal calls to reach
	    // the registrar before expiry.
	    int needyWaitDuration = (int)(needyDuration * 2 / 3);
	    int newWaitDuration = (int)(newDuration * 2 / 3);
	    int changedWaitDuration = (int)(changedDuration * 2 / 3);
	    int deletedWaitDuration = (int)(deletedDuration * 2 / 3);

	    int waitDuration = needyWaitDuration;
	    if (newWaitDuration < waitDuration)
		waitDuration = newWaitDuration;
	    if (changedWaitDuration < waitDuration)
		waitDuration = changedWaitDuration;
	    if (deletedWaitDuration < waitDuration)
		waitDuration = deletedWaitDuration;

	    if (log.log)
		log.log(this, "Leases will be renewed in " + waitDuration + " milliseconds");

	    // wait needs this thread object's monitor; it returns after the timeout or throws
	    // InterruptedException on interrupt.
	    synchronized(this) {

		if (log.log)
		    log.log(this, "wait " + waitDuration);

		wait(waitDuration);
	    } // end of synchronized

	    // renew the Lease
	    /////////////////////////////////////////

	    // renew all leases; stop on the first failure

	    if ((needyLease != null) && !renew(needyLease)) return;
	    // The order is fixed: a failure leaves the later leases of this round unrenewed, and the
	    // return ends the thread through runLeasing, runInner and run.
	    if ((newLease != null) && !renew(newLease)) return;
	    if ((changedLease != null) && !renew(changedLease)) return;
	    if ((deletedLease != null) && !renew(deletedLease)) return;
	}
    }

    // end of main entry
    /////////////////////////////////////////

    // aux methods
    /////////////////////////////////////////

    private boolean renew(Lease lease) {
	// Every failure becomes false, which ends the renewal loop; only UnknownLeaseException is read
	// as expiry.
	try {
	    lease.renew(LEASE_MILLISECONDS);
	    if (log.log)
		log.log(this, "Lease " + lease + " renewed");
	    return true;
	} catch (UnknownLeaseException exception) {
	    // lease expired
	    if (log.log)
		log.log(this, "Lease " + lease + " expired");
	    return false;
	} catch (RemoteException exception) {
	    if (log.log)
		log.log(this, exception);
	    return false;
	} catch (LeaseDeniedException exception) {
	    if (log.log)
		log.log(this, exception);
	    return false;
	}
    }

    private void cancel(Lease lease) {
	// Failures are only logged, so each of the four cancels in runLeasing is tried even if an
	// earlier one fails.
	try {
	    lease.cancel();
	    if (log.log)
		log.log(this, "Lease " + lease + " cancelled");
	} catch (RemoteException exception) {
	    if (log.log)
		log.log(this, exception);
	} catch (UnknownLeaseException exception) {
	    // lease's gone
	    if (log.log)
		log.log(this, exception);
	}
    }

    // end of aux methods
    /////////////////////////////////////////

    // end of Actions
    //////////////////////////////////////

    //////////////////////////////////////
    // Registrator
    //////////////////////////////////////
}
