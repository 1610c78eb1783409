/*
 * Starts a Server from an array of module class names and checks the order of their calls: each
 * moduleInit in the given order, then serverOpen with the server's name, then each moduleDone,
 * again in the given order. The Server makes the modules itself from their names, so they report
 * through the static list ms_rEvents, which setUp empties before each test. A module whose init
 * throws, or a class that does not exist, must stop the start with a
 * ModuleInitializationException.
 */
package ixleNia.genControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ixleNia.genControl.modules.Module;
import ixleNia.genControl.modules.Module2;
import ixleNia.genControl.modules.Module3;
import ixleNia.genControl.modules.ModuleContext;
import ixleNia.genControl.modules.RobletHandle;
import ixleNia.genControl.modules.Slot;
import ixleNia.genControl.modules.Supervisor;
import ixleNia.genControl.modules.Use;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.roblet.Unit;

public class ServerTest
{
  /**
   * Synchronized, so an add from any of the server's threads is safe and seen by the test thread.
   */
  static final List<String> ms_rEvents = Collections.synchronizedList (new ArrayList<String> ());
  /**
   * Set by FirstModule.moduleInit; the first test calls shutdown() on it to end the server from
   * the module side.
   */
  static Supervisor         ms_rSupervisor;

  /**
   * Takes the Module interface while SecondModule takes Module3, so one start loads both kinds
   * side by side.
   */
  public static class FirstModule implements Module
  {
    public void moduleInit (Supervisor rSupervisor, Use rUse) { ms_rSupervisor = rSupervisor; ms_rEvents.add ("init First"); }
    public void moduleDone () { ms_rEvents.add ("done First"); }
    public Unit getUnit (Class rClass) { return null; }
    public Unit getUnit4Slot (Class rClass, Use rUse, Slot rSlot) { return null; }
    public boolean resetUnit4Slot (Unit rUnit) { return false; }
  }

  public static class SecondModule implements Module3
  {
    public void moduleInit (ModuleContext rModuleContext) throws Exception { ms_rEvents.add ("init Second"); }
    public void moduleDone () { ms_rEvents.add ("done Second"); }
    public void robletInit (RobletHandle rRobletHandle) {}
    public void robletDone (RobletHandle rRobletHandle) {}
    public Unit getUnit (Class rClass, RobletHandle rRobletHandle) { return null; }
    public void serverOpen (String strName) { ms_rEvents.add ("open " + strName); }
  }

  /**
   * Inherits SecondModule's other methods but throws from moduleInit; its moduleDone would record
   * "done Failing", which the expected list leaves out.
   */
  public static class FailingModule extends SecondModule
  {
    public void moduleInit (ModuleContext rModuleContext) throws Exception { throw new Exception ("no"); }
    public void moduleDone () { ms_rEvents.add ("done Failing"); }
  }

  @Before
  public void setUp ()
  {
    ms_rEvents.clear ();
    // Port 0 for the Server; the test learns the real port from getPort() instead of fixing one.
    System.setProperty ("ixleNia.genControl.port", "0");
  }

  @After
  public void tearDown ()
  {
    System.clearProperty ("ixleNia.genControl.port");
  }

  @Test
  public void startLoadsModulesInOrderOpensThePortAndEndsOnAModulesShutdown () throws Exception
  {
    Server rServer = new Server (new String [] {FirstModule.class.getName (), SecondModule.class.getName ()});
    int iPort = rServer.getPort ();
    assertTrue (rServer.getName ().endsWith (":" + iPort));
    // A socket that connects proves the port is open once the constructor returns.
    new Socket ("127.0.0.1", iPort).close ();

    ms_rSupervisor.shutdown ();
    // Blocks until the server has ended, so every moduleDone has run before the list is compared.
    rServer.waitForEnd ();
    assertEquals (Arrays.asList ("init First", "init Second", "open " + rServer.getName (), "done First", "done Second"),
                  ms_rEvents);
    try
    {
      // After the end nothing may accept on the old port: a ConnectException is the passing case.
      new Socket ("127.0.0.1", iPort).close ();
      fail ("still listening");
    }
    catch (ConnectException rExpected)
    {
    }
  }

  @Test
  public void aModuleWhoseInitThrowsStopsTheStartAndEndsTheModulesBefore () throws IOException
  {
    try
    {
      // First succeeds, Failing throws "no", and Second is never reached.
      new Server (new String [] {FirstModule.class.getName (), FailingModule.class.getName (), SecondModule.class.getName ()});
      fail ("started");
    }
    catch (Server.ModuleInitializationException rException)
    {
      assertEquals ("no", rException.getCause ().getMessage ());
      // For a module whose init threw, mf_oModule holds the module object itself.
      assertTrue (rException.mf_oModule instanceof FailingModule);
    }
    // Only First was initialized, so only First is ended; Failing's moduleDone and Second's init
    // never run.
    assertEquals (Arrays.asList ("init First", "done First"), ms_rEvents);
  }

  @Test
  public void aModuleClassThatDoesNotExistStopsTheStart () throws IOException
  {
    try
    {
      new Server (new String [] {"no.such.Module"});
      fail ("started");
    }
    catch (Server.ModuleInitializationException rException)
    {
      assertTrue (rException.getCause () instanceof ClassNotFoundException);
      // When the class cannot be loaded, mf_oModule holds the class name as given, a String.
      assertEquals ("no.such.Module", rException.mf_oModule);
    }
  }
}
