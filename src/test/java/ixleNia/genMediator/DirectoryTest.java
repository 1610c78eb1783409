/*
 * Starts a server with the Main module, checks its HTTP daemon, then runs two roblets on separate
 * slots. Watching waits for the directory's name list to contain NAME, while Setting sets NAME and
 * stays alive until the client writes a line. Watching blocks until the list changes, so the test
 * runs it on its own thread and joins it after Setting has signalled. Once Setting ends, a fresh
 * Watching waits for NAME to be gone.
 */
package ixleNia.genMediator;

import static org.junit.Assert.*;

import ixleNia.genControl.Server;
import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.Slot;
import ixleNia.genControl.unit.Streams;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.Test;
import org.roblet.Roblet;
import org.roblet.Robot;
import org.roblet.directory.unit.Directory4ClientUnit;
import org.roblet.directory.unit.Directory4ServerUnit;

/**
 * The runtime started with the directory module serves files over HTTP, a name that a
 * roblet sets shows in another roblet's list, and goes when the first roblet ends.
 */
public class DirectoryTest
{
  static final String NAME = "127.0.0.1:2999";

  /** Sets the name, then lives until the client sends a line. */
  public static class Setting implements Roblet, Serializable
  {
    public Object execute (Robot robot) throws Exception
    {
      ((Directory4ServerUnit)robot.getUnit (Directory4ServerUnit.class)).setName (NAME);
      PrintStream rOut = new PrintStream (((Streams)robot.getUnit (Streams.class)).getOutputStream (), true);
      rOut.println ("set");
      // readLine blocks until the client sends a line, and that line is returned as the run's
      // result.
      return new BufferedReader (new InputStreamReader (((Streams)robot.getUnit (Streams.class)).getInputStream ())).readLine ();
    }
  }

  /** Waits until the name is listed (bListed) or not, and returns the list. */
  public static class Watching implements Roblet, Serializable
  {
    final boolean mf_bListed;
    Watching (boolean bListed) { mf_bListed = bListed; }
    public Object execute (Robot robot) throws Exception
    {
      Directory4ClientUnit rUnit = (Directory4ClientUnit)robot.getUnit (Directory4ClientUnit.class);
      // Each waitChange result is passed to the next call. The names are checked after every
      // return, until whether NAME is present matches mf_bListed.
      long lChange = rUnit.waitChange (0);
      while (rUnit.getNames ().contains (NAME) != mf_bListed)
        lChange = rUnit.waitChange (lChange);
      return rUnit.getNames ();
    }
  }

  @Test(timeout = 120000)
  public void nameListedWhileItsRobletLives () throws Exception
  {
    int iHttpPort;
    // Port 0 is bound only to learn a free port. try-with-resources frees it before the server's
    // HTTP daemon takes it.
    try (ServerSocket rServerSocket = new ServerSocket (0)) {
      iHttpPort = rServerSocket.getLocalPort ();
    }
    System.setProperty ("ixleNia.genMediator.httpd.port", "" + iHttpPort);
    System.setProperty ("org.roblet.directory.log", "updates");
    // Port 0 lets the server pick its own port.
    System.setProperty ("ixleNia.genControl.port", "0");
    Server rServer = new Server (new String[] {Main.class.getName ()});
    try {
      // The HTTP daemon serves the working directory.
      assertArrayEquals (Files.readAllBytes (Paths.get ("pom.xml")),
                         new URL ("http://127.0.0.1:" + iHttpPort + "/pom.xml").openStream ().readAllBytes ());

      ixleNia.genControl.client.Server rClientServer = new Client ().getServer ("127.0.0.1:" + rServer.getPort ());
      final Slot rSlotWatching = rClientServer.getSlot ();
      final Object[] aoListed = new Object[1];
      Thread rThread = new Thread () {
        public void run ()
        {
          try {
            aoListed[0] = rSlotWatching.run (new Watching (true));
          } catch (Exception rException) {
            aoListed[0] = rException;
          }
        }
      };
      rThread.start ();

      final Slot rSlotSetting = rClientServer.getSlot ();
      BufferedReader rIn = new BufferedReader (new InputStreamReader (rSlotSetting.getInputStream ()));
      Thread rThreadSetting = new Thread () {
        public void run ()
        {
          try {
            rSlotSetting.run (new Setting ());
          } catch (Exception rException) {
            rException.printStackTrace ();
          }
        }
      };
      rThreadSetting.start ();
      // Reading "set" shows that NAME has been set, so the watching thread can now finish.
      assertEquals ("set", rIn.readLine ());
      rThread.join ();
      // The message shows the result; if the watching run failed, that result is the exception,
      // and the cast then fails.
      assertTrue (String.valueOf (aoListed[0]), ((Set<?>)aoListed[0]).contains (NAME));

      // The setting roblet ends: its name goes.
      new PrintStream (rSlotSetting.getOutputStream (), true).println ("end");
      // Joining makes sure Setting's run has ended before the name's absence is checked.
      rThreadSetting.join ();
      // A new slot waits until NAME is no longer listed. The test's timeout ends the test if the
      // name never goes.
      assertFalse (((Set<?>)rClientServer.getSlot ().run (new Watching (false))).contains (NAME));
    }
    finally {
      rServer.shutdown ();
      rServer.waitForEnd ();
    }
  }
}
