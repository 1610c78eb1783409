/*
 * Starts one server process for all tests with Main and reads its merged output until the line
 * that tells the open port, then a daemon thread copies the rest of that output to this test's
 * output. The static client, address and log file are shared by every test, and run() sends a
 * roblet to a slot on that server and returns its result. The tests reach the Threads unit, write
 * through Logger2 and read back through Log2, and use the unit Client to run a roblet on a second
 * Server made in this JVM. stopServer destroys the process once every test has run.
 */
package ixleNia.genControl.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ixleNia.genControl.Server;
import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.Slot;
import ixleNia.genControl.unit.admin.ThreadGroupInfo;
import ixleNia.genControl.unit.admin.Threads;
import ixleNia.genControl.unit.log.Log2;
import ixleNia.genControl.unit.log.LogEntry2;
import ixleNia.genControl.unit.log.Logger2;
import ixleNia.genControl.unit.log.RobletWrapper;
import ixleNia.genControl.unit.log.ThrowableReport;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.roblet.Roblet;
import org.roblet.Robot;

/**
 * The BaseModule's units, used by roblets from this JVM on a server started in another JVM the
 * way a user starts it (target/classes and target/lib, without this test's classes, so the
 * roblets' classes travel over the connection).
 */
public class BaseModuleTest
{
  private static Process ms_rProcess;
  private static File    ms_rLogFile;
  private static String  ms_strServer;
  private static Client  ms_rClient;

  @BeforeClass
  public static void startServer () throws Exception
  {
    ms_rLogFile = File.createTempFile ("server", ".log");
    ms_rLogFile.deleteOnExit ();
    // Port 0 lets the server take a free port; terminal logging produces the line the loop below
    // looks for, and the log file option lets a test read what the server wrote.
    ProcessBuilder rProcessBuilder = new ProcessBuilder (
      System.getProperty ("java.home") + File.separator + "bin" + File.separator + "java",
      "-cp", "target/classes" + File.pathSeparator + "target/lib/*",
      "-Dorg.roblet.server.quiet=true",
      "-DixleNia.genControl.port=0",
      "-DixleNia.genControl.log=terminal",
      "-DixleNia.genControl.log.file=" + ms_rLogFile.getPath (),
      "ixleNia.genControl.main.Main");
    // Merges stderr into stdout so one reader sees every line and the process never stalls on a
    // full error pipe.
    rProcessBuilder.redirectErrorStream (true);
    ms_rProcess = rProcessBuilder.start ();
    final BufferedReader rReader = new BufferedReader (new InputStreamReader (ms_rProcess.getInputStream ()));
    // Blocks startServer, and so every test, until the open line has been read.
    while (ms_strServer == null)
    {
      String strLine = rReader.readLine ();
      System.out.println (strLine);
      int iIndex = strLine.indexOf ("Server open at ");
      if (iIndex >= 0)
        ms_strServer = "127.0.0.1" + strLine.substring (strLine.lastIndexOf (':'));
    }
    // the rest of the server's output goes to this test's output
    Thread rThread = new Thread ()
      {
        public void run ()
        {
          try
          {
            // Copies lines until the process closes its output; a read error just ends the
            // copying.
            for (String strLine; (strLine = rReader.readLine ()) != null;)
              System.out.println (strLine);
          }
          catch (Exception rException)
          {
          }
        }
      };
    // A daemon thread, so it never keeps this JVM alive after the tests.
    rThread.setDaemon (true);
    rThread.start ();
    ms_rClient = new Client ();
  }

  @AfterClass
  public static void stopServer ()
  {
    ms_rProcess.destroy ();
  }

  private static Object run (Roblet rRoblet) throws Exception
  {
    // Asks the server under the address read at start-up for a slot and runs the roblet there,
    // returning what execute returned.
    Slot rSlot = ms_rClient.getServer (ms_strServer).getSlot ();
    return rSlot.run (rRoblet);
  }

  // --- Threads ---

  public static class ThreadsRoblet implements Roblet, Serializable
  {
    public Object execute (Robot rRobot)
    {
      return ((Threads) rRobot.getUnit (Threads.class)).get ();
    }
  }

  /**
   * Walks the group tree depth first and is true as soon as any group on the way has the name.
   */
  private static boolean hasGroup (ThreadGroupInfo rInfo, String strName)
  {
    if (rInfo.mf_strName.equals (strName))
      return true;
    for (ThreadGroupInfo rChild : rInfo.mf_aThreadGroupInfo)
      if (hasGroup (rChild, strName))
        return true;
    return false;
  }

  @Test
  public void aRobletGetsTheServersThreadGroups () throws Exception
  {
    ThreadGroupInfo rInfo = (ThreadGroupInfo) run (new ThreadsRoblet ());
    // The tree starts at the JVM's top group, so the roblet sees every group of the server.
    assertEquals ("system", rInfo.mf_strName);
    assertTrue (hasGroup (rInfo, "genControl"));
  }

  // --- Logger2 and Log2 ---

  public static class OwnRecord implements Serializable
  {
    /**
     * A class of this test alone; on the server it arrives only as the roblet's class.
     */
    public final String mf_str = "own record";

    public String toString ()
    {
      return mf_str;
    }
  }

  public static class LogRoblet implements Roblet, Serializable
  {
    public Object execute (Robot rRobot)
    {
      Logger2 rLogger2 = (Logger2) rRobot.getUnit (Logger2.class);
      Log2 rLog2 = (Log2) rRobot.getUnit (Log2.class);
      // The log's size before writing is the key from which the three new lines are read back.
      long lFirst = rLog2.getSize ();
      rLogger2.log (new ThrowableReport (new Exception ("boom")));
      rLogger2.log ("plain text");
      rLogger2.log (new OwnRecord ());
      // Up to 100 entries from lFirst; other lines of the server may come between the roblet's
      // own.
      return rLog2.getEntries (lFirst, 100);
    }
  }

  @Test
  public void aRobletLogsAndReadsTheLogBack () throws Exception
  {
    LogEntry2 [] aEntry = (LogEntry2 []) run (new LogRoblet ());
    List<Object> rMessages = new ArrayList<Object> ();
    // Only entries wrapped as a roblet's record count, which leaves out lines the server wrote
    // itself.
    for (LogEntry2 rEntry : aEntry)
      if (rEntry.wrapper instanceof RobletWrapper)
        rMessages.add (((RobletWrapper) rEntry.wrapper).message);
    assertEquals (3, rMessages.size ());
    // the report is kept as it is, the roblet's own class only as its text
    assertEquals ("java.lang.Exception: boom", rMessages.get (0).toString ());
    // The report comes back as a ThrowableReport, whereas OwnRecord comes back only as its
    // toString().
    assertTrue (rMessages.get (0) instanceof ThrowableReport);
    assertEquals ("plain text", rMessages.get (1));
    assertEquals ("own record", rMessages.get (2));
    // The server process writes the same lines to the file given with the log.file option.
    String strFile = new String (Files.readAllBytes (ms_rLogFile.toPath ()), "UTF-8");
    assertTrue (strFile.contains ("java.lang.Exception: boom"));
    assertTrue (strFile.contains ("plain text"));
  }

  // --- unit.client.Client ---

  public static class InnerRoblet implements Roblet, Serializable
  {
    public Object execute (Robot rRobot)
    {
      return "inner ran";
    }
  }

  public static class OuterRoblet implements Roblet, Serializable
  {
    private final String mf_strServer;

    /**
     * Holds the address of the second server so the roblet can name it once on the first server.
     */
    OuterRoblet (String strServer)
    {
      mf_strServer = strServer;
    }

    public Object execute (Robot rRobot) throws Exception
    {
      ixleNia.genControl.unit.client.Client rClient =
        (ixleNia.genControl.unit.client.Client) rRobot.getUnit (ixleNia.genControl.unit.client.Client.class);
      // From inside the first server, the unit runs InnerRoblet on the named server and gives back
      // its result.
      return rClient.run (mf_strServer, new InnerRoblet ());
    }
  }

  @Test
  public void aRobletRunsARobletOnASecondServer () throws Exception
  {
    System.setProperty ("ixleNia.genControl.port", "0");
    // A second server in this JVM with no modules, on a free port.
    Server rServer = new Server (new String [0]);
    try
    {
      // The roblet goes to the server process, which sends InnerRoblet on to this JVM's server;
      // "inner ran" comes back through both.
      assertEquals ("inner ran", run (new OuterRoblet ("127.0.0.1:" + rServer.getPort ())));
    }
    finally
    {
      System.clearProperty ("ixleNia.genControl.port");
      // Clears the port property, then shuts the server down and waits for its end, even after a
      // failed assertion.
      rServer.shutdown ();
      rServer.waitForEnd ();
    }
  }
}
