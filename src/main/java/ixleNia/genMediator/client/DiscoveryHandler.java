/*
 * Sets up, for one lookup registrar, a Registrator thread that tracks which names the registrar
 * lists and feeds them into a NameMap, which reports changes to the given DirectoryListener. The
 * constructor builds two lookup templates, one matching services of type Slots and one of type
 * RobletService. It hands both templates, with the registrar, to the Registrator, which starts
 * itself. _DiscoveryHandler shuts that thread down and waits for it to end.
 */
package ixleNia.genMediator.client;

import ixleNia.genControl.client.server.Slots;
import ixleNia.genMediator.Logger;

import java.rmi.RemoteException;

import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;

import org.roblet.directory.jini.core.RobletService;

public class DiscoveryHandler {
private final ThreadGroup mf_rThreadGroup;
private final int mf_iPriority;
private final Logger mf_rLogger;
private final NameMap mf_rNameMap;
private final ServiceTemplate mf_rServiceTemplate, mf_rServiceTemplate2;
private final Registrator mf_rRegistrator;
public DiscoveryHandler (int iPriority, Logger rLogger, DirectoryListener rDirectoryListener, ServiceRegistrar rServiceRegistrar) throws RemoteException {
  // Registrator and Finder threads are created in this group, so setMaxPriority caps their
  // priority at iPriority.
  mf_rThreadGroup = new ThreadGroup("registrators");
  mf_rThreadGroup.setMaxPriority(iPriority);
  mf_iPriority = iPriority;
  mf_rLogger = rLogger;
  mf_rNameMap =
    new NameMap(
       rDirectoryListener,
       mf_rLogger
       );
  mf_rServiceTemplate =
    new ServiceTemplate(
      null,
      new Class [] { Slots.class },
      null
      );
  mf_rServiceTemplate2 =
    new ServiceTemplate(
      null,
      new Class [] { RobletService.class },
      null
      );
  mf_rRegistrator = spanRegistrator (rServiceRegistrar);
}
public void _DiscoveryHandler () {
  if (mf_rLogger.client) mf_rLogger.client(this, "_DiscoveryHandler () begin");
  mf_rRegistrator._Registrator ();
  if (mf_rLogger.client) mf_rLogger.client(this, "_DiscoveryHandler () end");
}
/**
 * The thread name comes from a class-wide counter and the registrar's service ID, so registrators
 * for different registrars stay distinguishable in logs. A RemoteException, such as one from
 * exporting the event listener inside the Registrator constructor, is logged and rethrown to the
 * DiscoveryHandler caller.
 */
private Registrator spanRegistrator (ServiceRegistrar rServiceRegistrar) throws RemoteException {
  try {
    ServiceID rServiceID =
      rServiceRegistrar.getServiceID();
    if (mf_rLogger.client) mf_rLogger.client(this, "Span registrator for "+rServiceID);
    String strName = Registrator.createName(rServiceID);
    return new Registrator (mf_rThreadGroup, strName, mf_iPriority, mf_rLogger, mf_rServiceTemplate, mf_rServiceTemplate2, rServiceRegistrar, mf_rNameMap);
    } catch (RemoteException eRemote) {
      if (mf_rLogger.client) mf_rLogger.client(this, eRemote);
      throw eRemote;
  }
}
}
