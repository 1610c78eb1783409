/*
 * Tests the directory units against one lookup service that start creates once and stop destroys
 * once, so every test shares ms_rRegistrarImpl and ms_rLogger. One test finds the registrar
 * through multicast discovery. Three drive a Directory4ClientUnitImpl over a NameSet from helper
 * threads and end it with reset. The last test has a server unit register a name from a thread in
 * its own group, then watches that name appear in and leave the registrar through names.
 */
package ixleNia.genMediator;

import static org.junit.Assert.*;

import ixleNia.genMediator.reggie.RegistrarImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.LookupDiscovery;
import net.jini.lookup.entry.Name;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.roblet.directory.jini.core.RobletRegistrar;
import org.roblet.directory.jini.core.RobletService;

/**
 * The rules the directory's units rest on: the lookup service is discovered as a RobletRegistrar
 * of this server, waitChange waits for a change and ends with its roblet, a name set by a roblet
 * goes when that roblet ends.
 */
public class UnitsTest
{
  /**
   * Used both as the registrar's server name and as the name the server unit registers, so tests
   * compare getServerName and the contents of names against it.
   */
  static final String NAME = "127.0.0.1:2999";
  static Logger ms_rLogger;
  static RegistrarImpl ms_rRegistrarImpl;

  @BeforeClass
  public static void start () throws Exception
  {
    ms_rLogger = new Logger ((rWhat, rWhere, rMessage) -> System.out.println (rWhat + " " + rWhere + " " + rMessage));
    ms_rLogger.server = true;
    ms_rRegistrarImpl = new RegistrarImpl (NAME);
  }

  @AfterClass
  public static void stop ()
  {
    ms_rRegistrarImpl.destroy ();
  }

  @Test(timeout = 60000)
  public void discoveredAsRobletRegistrar () throws Exception
  {
    final ServiceRegistrar[] arFound = new ServiceRegistrar[1];
    LookupDiscovery rLookupDiscovery = new LookupDiscovery (LookupDiscovery.ALL_GROUPS);
    try {
      rLookupDiscovery.addDiscoveryListener (new DiscoveryListener () {
        public void discovered (DiscoveryEvent rEvent)
        {
          // Stores the registrar under arFound's lock and notifies the loop below. Only the
          // event's first registrar is kept, and a later event overwrites it.
          synchronized (arFound) {
            arFound[0] = rEvent.getRegistrars ()[0];
            arFound.notifyAll ();
          }
        }
        public void discarded (DiscoveryEvent rEvent) {}
      });
      synchronized (arFound) {
        // The loop re-checks after every wake-up, so a spurious wake-up or a discovery that lands
        // before wait is reached cannot hang the test.
        while (arFound[0] == null)
          arFound.wait ();
      }
    }
    finally {
      // Runs in finally, so discovery stops even if the wait is interrupted.
      rLookupDiscovery.terminate ();
    }
    assertTrue (arFound[0] instanceof RobletRegistrar);
    assertEquals (NAME, ((RobletRegistrar)arFound[0]).getServerName ());
    // Matching the service ID shows that the discovered registrar is this class's own, not another
    // one on the network.
    assertEquals (ms_rRegistrarImpl.proxy.getServiceID (), arFound[0].getServiceID ());
  }

  @Test(timeout = 20000)
  public void waitChangeWaitsForAChange () throws Exception
  {
    NameSet rNameSet = new NameSet ();
    final Directory4ClientUnitImpl rUnit = new Directory4ClientUnitImpl (rNameSet);
    // 0 asks without waiting; what comes back is no "don't wait" value, so the next call waits.
    final long lFirst = rUnit.waitChange (0);
    assertTrue (lFirst != 0);
    final long[] alGot = new long[1];
    Thread rThread = new Thread () {
      public void run ()
      {
        try {
          alGot[0] = rUnit.waitChange (lFirst);
        } catch (InterruptedException rException) {
        }
      }
    };
    rThread.start ();
    // The waiter gets 300 ms; if it is still alive after that, waitChange did not return while
    // nothing changed.
    rThread.join (300);
    assertTrue ("waits while nothing changed", rThread.isAlive ());
    // Adding a name is the change that should release the waiter. The join below has no limit of
    // its own and relies on the test's 20 s timeout.
    rNameSet.add (NAME);
    rThread.join ();
    assertTrue (alGot[0] != lFirst && alGot[0] != 0);
    assertEquals (Collections.singleton (NAME), rUnit.getNames ());
  }

  @Test(timeout = 20000)
  public void waitChangeEndsWithItsRoblet () throws Exception
  {
    final Directory4ClientUnitImpl rUnit = new Directory4ClientUnitImpl (new NameSet ());
    final long lFirst = rUnit.waitChange (0);
    final Throwable[] arThrown = new Throwable[1];
    Thread rThread = new Thread () {
      public void run ()
      {
        try {
          rUnit.waitChange (lFirst);
        } catch (Throwable rThrowable) {
          arThrown[0] = rThrowable;
        }
      }
    };
    rThread.start ();
    // Polls until the thread is blocked, so reset meets a waiter already inside waitChange rather
    // than one that has not entered it yet.
    while (rThread.getState () != Thread.State.WAITING)
      Thread.sleep (10);
    rUnit.reset ();
    rThread.join ();
    assertTrue (arThrown[0] instanceof InterruptedException);
  }

  @Test(timeout = 20000)
  public void theRobletEndsWhileItsThreadsComeToWaitChangeAndLeave () throws Exception
  {
    final Directory4ClientUnitImpl rUnit = new Directory4ClientUnitImpl (new NameSet ());
    final AtomicBoolean rStop = new AtomicBoolean ();
    // Two threads call waitChange(0) in a loop and swallow interrupts, while this thread resets
    // for 1000 ms. The test passes if neither side throws or hangs before the timeout.
    for (int i = 0; i < 2; i++)
      new Thread () {
        public void run ()
        {
          while (!rStop.get ())
            try {
              rUnit.waitChange (0);
            } catch (InterruptedException rException) {
            }
        }
      }.start ();
    try {
      for (long lEnd = System.currentTimeMillis () + 1000; System.currentTimeMillis () < lEnd; )
        rUnit.reset ();
    } finally {
      // Runs in finally, so the loops end even when reset throws.
      rStop.set (true);
    }
  }

  @Test(timeout = 60000)
  public void nameGoesWhenItsRobletEnds () throws Exception
  {
    // Threads started from the roblet thread fall into this group, which lets the test check them
    // afterwards.
    ThreadGroup rSlotGroup = new ThreadGroup ("slot");
    final Directory4ServerUnitImpl[] arUnit = new Directory4ServerUnitImpl[1];
    // setName is called by the roblet, in its slot's thread group.
    Thread rRoblet = new Thread (rSlotGroup, "roblet") {
      public void run ()
      {
        arUnit[0] = new Directory4ServerUnitImpl (ms_rLogger, ms_rRegistrarImpl.proxy);
        arUnit[0].setName (NAME);
      }
    };
    rRoblet.start ();
    rRoblet.join ();
    // Registration finishes only after setName returns, so the test polls every 50 ms.
    while (!names ().contains (NAME))
      Thread.sleep (50);
    arUnit[0].reset ();
    // No polling here: the name must already be gone once reset returns.
    assertFalse (names ().contains (NAME));
    // The registering and renewing threads have ended: the slot's group can be destroyed.
    assertEquals (0, rSlotGroup.activeCount ());
    // ThreadGroup.destroy throws if the group still has active threads.
    rSlotGroup.destroy ();
  }

  /** The names of the RobletService items in the lookup service, with their Name entries. */
  static Set<String> names () throws Exception
  {
    Set<String> rSet = new HashSet<String> ();
    // Matches any item whose service is a RobletService, with no service ID or attribute
    // constraints.
    ServiceTemplate rServiceTemplate = new ServiceTemplate (null, new Class[] {RobletService.class}, null);
    for (ServiceItem rServiceItem : ms_rRegistrarImpl.proxy.lookup (rServiceTemplate, 100).items) {
      // Each item's first attribute must be a Name equal to its service's name; any other entry
      // type fails with a ClassCastException.
      assertEquals (((RobletService)rServiceItem.service).mf_strName, ((Name)rServiceItem.attributeSets[0]).name);
      rSet.add (((RobletService)rServiceItem.service).mf_strName);
    }
    return rSet;
  }
}
