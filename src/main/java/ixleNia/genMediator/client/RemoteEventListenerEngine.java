/*
 * Acts as the remote callback object a registrar calls on each matching transition. Each event,
 * whatever its content, becomes one spanFinder call on the dispatcher, so a full re-lookup
 * follows. The object is exported in the constructor and force-unexported by
 * _RemoteEventListenerEngine.
 */
package ixleNia.genMediator.client;

import ixleNia.genMediator.Logger;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import net.jini.core.event.RemoteEvent;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.event.UnknownEventException;
import net.jini.core.lookup.ServiceID;

class RemoteEventListenerEngine implements RemoteEventListener {
private final Logger mf_rLogger;
private final FinderDispatcher mf_rFinderDispatcher;
private final ServiceID mf_rServiceID;
RemoteEventListenerEngine (Logger rLogger, FinderDispatcher rFinderDispatcher, ServiceID rServiceID) throws RemoteException {
  mf_rLogger = rLogger;
  mf_rFinderDispatcher = rFinderDispatcher;
  mf_rServiceID = rServiceID;
  UnicastRemoteObject.
    exportObject (this);
}
/**
 * With force set to true, the object is unexported even while calls are in progress; one already
 * unexported only logs NoSuchObjectException.
 */
void _RemoteEventListenerEngine () {
  try {
    UnicastRemoteObject.unexportObject(this, true);
    } catch (NoSuchObjectException eError) {
      if (mf_rLogger.client) mf_rLogger.client(this, eError);
  }
}
public void notify (RemoteEvent rRemoteEvent) throws UnknownEventException, RemoteException {
  if (mf_rLogger.client) mf_rLogger.client(this, "Jini event "+mf_rServiceID);
  mf_rFinderDispatcher.spanFinder ();
}
}
