package ixleNia.genMediator;

import static org.junit.Assert.*;

import ixleNia.genMediator.reggie.RegistrarImpl;

import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.LookupDiscovery;

import org.junit.Test;
import org.roblet.directory.jini.core.RobletRegistrar;

public class RegistrarTest
{
  @Test(timeout = 60000)
  public void discovered () throws Exception
  {
    RegistrarImpl rRegistrarImpl = new RegistrarImpl ("127.0.0.1:2999");
    final ServiceRegistrar[] arFound = new ServiceRegistrar[1];
    LookupDiscovery rLookupDiscovery = new LookupDiscovery (LookupDiscovery.ALL_GROUPS);
    rLookupDiscovery.addDiscoveryListener (new DiscoveryListener () {
      public void discovered (DiscoveryEvent e) { synchronized (arFound) { arFound[0] = e.getRegistrars ()[0]; arFound.notifyAll (); } }
      public void discarded (DiscoveryEvent e) {}
    });
    synchronized (arFound) { while (arFound[0] == null) arFound.wait (); }
    System.out.println (arFound[0].getClass () + " " + arFound[0].getLocator ());
    assertTrue (arFound[0] instanceof RobletRegistrar);
    assertEquals ("127.0.0.1:2999", ((RobletRegistrar)arFound[0]).getServerName ());
    rLookupDiscovery.terminate ();
    rRegistrarImpl.destroy ();
  }
}
