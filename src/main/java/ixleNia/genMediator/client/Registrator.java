/*
 * Owns the per-registrar state: the snapshot set handed to every Finder it spawns, and the
 * exported RemoteEventListenerEngine whose events call back into spanFinder. The constructor
 * starts the thread itself, so construction and startup cannot be separated. Shutdown runs through
 * _Registrator, which sets a flag, interrupts the thread and joins it. The m_bFinished and
 * m_bClean flags decide whether run's finally block or _Registrator unexports the listener.
 */
package ixleNia.genMediator.client;

import ixleNia.genControl.client.connect.Name;
import ixleNia.genMediator.Logger;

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

/**
 * Daemon thread per registrar: registers for transitions of any item, runs one initial Finder, then
 * keeps the event lease renewed until stopped.
 */
class Registrator extends Thread implements FinderDispatcher {
private final ThreadGroup mf_rThreadGroup;
private final int mf_iPriority;
private final Logger mf_rLogger;
private final ServiceTemplate mf_rServiceTemplate, mf_rServiceTemplate2;
private final ServiceRegistrar mf_rServiceRegistrar;
private final NameMap mf_rNameMap;
/**
 * Holds the last known names for this registrar, shared by all its Finders and guarded by its own
 * lock.
 */
private final HashSet<Name> mf_rHashSet_Name;
private final RemoteEventListenerEngine mf_rRemoteEventListenerEngine;
Registrator (ThreadGroup rThreadGroup, String strName, int iPriority, Logger rLogger, ServiceTemplate rServiceTemplate, ServiceTemplate rServiceTemplate2, ServiceRegistrar rServiceRegistrar, NameMap rNameMap) throws RemoteException {
  super (rThreadGroup, rThreadGroup.getName()+"-"+strName);
  setPriority(iPriority);
  setDaemon(true);
  mf_rThreadGroup = rThreadGroup;
  mf_iPriority = iPriority;
  mf_rLogger = rLogger;
  mf_rServiceTemplate = rServiceTemplate;
  mf_rServiceTemplate2 = rServiceTemplate2;
  mf_rServiceRegistrar = rServiceRegistrar;
  mf_rNameMap = rNameMap;
  mf_rHashSet_Name =
    new HashSet<Name> ();
  // Export happens here, before start(), so the listener exists when runInner registers it for
  // events. A failed export throws from the constructor, and no thread is started.
  mf_rRemoteEventListenerEngine =
    new RemoteEventListenerEngine (
      mf_rLogger,
      this,
      mf_rServiceRegistrar.getServiceID()
      );
  start();
}
/**
 * Synchronized, so two registrators never get the same counter value.
 */
static synchronized String createName (ServiceID rServiceID) {
  String strName = "jini-registrator-#"+ms_iCounter+"-"+rServiceID;
  ms_iCounter ++;
  return strName;
}
private static int ms_iCounter = 0;
/**
 * Setting m_bFinished before the interrupt tells run's finally block to leave unexporting to this
 * method. The interrupt wakes the wait in runRenewal, whose handler cancels the lease before the
 * thread ends, and join waits for that to finish.
 */
void _Registrator () {
  if (mf_rLogger.client) mf_rLogger.client(this, "_Registrator () begin");
  if (mf_rLogger.client) mf_rLogger.client(this, "finish");
  m_bFinished = true;
  interrupt ();
  try {
    join();
    } catch (InterruptedException eInterrupted) {
      if (mf_rLogger.client) mf_rLogger.client(this, eInterrupted);
  }
  // Unexports here when the thread ended with m_bFinished set, which made run's finally block skip
  // it.
  if (!m_bClean) {
    mf_rRemoteEventListenerEngine.
      _RemoteEventListenerEngine();
    m_bClean = true;
  }
  if (mf_rLogger.client) mf_rLogger.client(this, "_Registrator () end");
}
private boolean m_bFinished = false;
private boolean m_bClean = false;
/**
 * Each call starts a new Finder thread. Events can arrive faster than Finders finish, and the
 * shared set's lock orders their updates.
 */
public void spanFinder () {
  new Finder (
    mf_rThreadGroup,
    mf_iPriority,
    mf_rLogger,
    mf_rServiceRegistrar,
    mf_rServiceTemplate,
    mf_rServiceTemplate2,
    mf_rNameMap,
    mf_rHashSet_Name
    ).start();
}
/**
 * Requested lease length of two minutes, used for both the event registration and every renewal.
 */
private static final int mfs_iLeaseMilliseconds = 2*60000;
public void run () {
  if (mf_rLogger.client) mf_rLogger.client(this, "BEGIN");
  try {
    LookupLocator rLookupLocator;
    try {
      rLookupLocator =
        mf_rServiceRegistrar.getLocator();
      } catch (RemoteException eRemote) {
        if (mf_rLogger.client) mf_rLogger.client(this, "Error getting Lookup locator: "+eRemote);
        return;
    }
    if (mf_rLogger.client) mf_rLogger.client(this, rLookupLocator);
    runInner ();
    } catch (ThreadDeath rThreadDeath) {
      if (mf_rLogger.client) mf_rLogger.client(this, rThreadDeath);
      } finally {
        // ThreadDeath is only logged. When the thread ends on its own, without _Registrator having
        // set m_bFinished, this block unexports the listener.
        if (!m_bFinished) {
        mf_rRemoteEventListenerEngine.
          _RemoteEventListenerEngine();
        m_bClean = true;
}
  }
  if (mf_rLogger.client) mf_rLogger.client(this, "END");
  } 
/**
 * Registering for events before the initial Finder means a change made just after that first
 * lookup still raises an event. A failed registration returns, and run's finally block then cleans
 * up.
 */
private void runInner () {
  if (mf_rLogger.client) mf_rLogger.client(this, "Registering Services - begin");
  EventRegistration rEventRegistration;
  try {
    // The three transition flags cover items appearing, vanishing and changing; each fires notify
    // on the engine, which spawns a Finder.
    rEventRegistration =
      mf_rServiceRegistrar.notify(
        // Any item: a RobletService registered alone (Directory4ServerUnit) must raise an event too.
        new ServiceTemplate(null, null, null),
        (ServiceRegistrar.TRANSITION_NOMATCH_MATCH)|
          (ServiceRegistrar.TRANSITION_MATCH_NOMATCH)|
          (ServiceRegistrar.TRANSITION_MATCH_MATCH),
        mf_rRemoteEventListenerEngine,
        null,
        mfs_iLeaseMilliseconds
        );
    } catch (RemoteException eRemote) {
      if (mf_rLogger.client) mf_rLogger.client(this, "Error registering: "+eRemote); 
      return;
  }
  if (mf_rLogger.client) mf_rLogger.client(this, "Registering Services - end");
  spanFinder ();
  runLeasing (rEventRegistration);
}
/**
 * An interrupt from _Registrator cancels the lease so the registrar stops sending events. A lease
 * that fails to renew just ends this method without cancelling.
 */
private void runLeasing (EventRegistration rEventRegistration) {
  if (mf_rLogger.client) mf_rLogger.client(this, "Run leasing");
  Lease rLease =
    rEventRegistration.getLease();
  try {
    runRenewal (rLease);
    } catch (InterruptedException eException) {
      if (mf_rLogger.client) mf_rLogger.client(this, "Interruption: Cancel leases");
      cancel (rLease);
      if (mf_rLogger.client) mf_rLogger.client(this, "Interruption: Leases cancelled");
  }
}
/**
 * Waits two thirds of the remaining lease time before renewing. Example: with 120000 ms left it
 * waits 80000 ms, renews for another 120000 ms, then recomputes from the new expiration.
 */
private void runRenewal (Lease rLease) throws InterruptedException {
  while (true) {
    int iGo =
      (int)((rLease.getExpiration() - System.currentTimeMillis())*2/3);
    // wait needs this monitor; an interrupt during it surfaces as InterruptedException in
    // runLeasing.
    synchronized (this) {
      if (mf_rLogger.client) mf_rLogger.client(this, "wait "+iGo);
      wait(iGo);
    }
    if (mf_rLogger.client) mf_rLogger.client(this, "Run renewal");
    boolean bAlive = renew (rLease);
    if (!bAlive) break;
  }
}
/**
 * Any renewal failure returns false, which ends the loop; run then exits and its finally block
 * unexports the listener.
 */
private boolean renew (Lease rLease) {
  try {
    rLease.renew (mfs_iLeaseMilliseconds);
    } catch (UnknownLeaseException eUnknown) {
      if (mf_rLogger.client) mf_rLogger.client(this, "Lease "+rLease+" expired");
      return false;
    } catch (RemoteException eRemote) {
      if (mf_rLogger.client) mf_rLogger.client(this, eRemote);
      return false;
    } catch (LeaseDeniedException eDenied) {
      if (mf_rLogger.client) mf_rLogger.client(this, eDenied);
      return false;
    }
    return true;
}
/**
 * Cancellation failures are logged and not rethrown, so runLeasing returns normally after an
 * interrupt.
 */
private void cancel (Lease rLease) {
  try {
    rLease.cancel();
    } catch (RemoteException eRemote) {
      if (mf_rLogger.client) mf_rLogger.client(this, eRemote);
      } catch (UnknownLeaseException eUnknown) {
        if (mf_rLogger.client) mf_rLogger.client(this, eUnknown);
  }
}
}
