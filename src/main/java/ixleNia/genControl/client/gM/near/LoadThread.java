/*
 * Loads a directory roblet into the server named by a registrar and gets a Far proxy from it. run
 * asks the Client for the Server and takes a Slot. It offers an OriginImpl through the slot, runs
 * a DirectoryRoblet there and then obtains the Far proxy; any failure leaves m_rFar null. The
 * registrar thread calls runAndGetFar, which starts run and polls it every 10 seconds, and gives
 * up when the RegistrarStore reports the registrar as removed. unrun revokes the offered origin
 * afterwards.
 */
package ixleNia.genControl.client.gM.near;

import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.Server;
import ixleNia.genControl.client.Slot;
import ixleNia.genControl.client.gM.NameMap;
import ixleNia.genControl.client.gM.far.DirectoryRoblet;
import ixleNia.genControl.client.util.jini.far.Far;
import ixleNia.genControl.client.util.Logger;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.roblet.directory.jini.core.RobletRegistrar;

class LoadThread
  extends Thread
{
  LoadThread(Logger arg_rLogger, String arg_strRegistrar, Client arg_rClient, RobletRegistrar arg_rRobletRegistrar, NameMap arg_rNameMap)
  {
    super(arg_strRegistrar + "-load");
    setDaemon(true);
    this.mf_rLogger = arg_rLogger;

    this.mf_rClient = arg_rClient;
    this.mf_rRobletRegistrar = arg_rRobletRegistrar;
    this.mf_rNameMap = arg_rNameMap;
    // The server is looked up by the registrar's server name, which is read once here.
    this.mf_strServer = arg_rRobletRegistrar.getServerName();
  }

  @Override
  public void run()
  {
    if (this.mf_rLogger.directories) {
      this.mf_rLogger.directories(this, "TRY");
    }
    try
    {
      if (this.mf_rLogger.directories) {
        this.mf_rLogger.directories(this, "Get server ...");
      }
      Server rServer = this.mf_rClient.getServer(this.mf_strServer);

      if (this.mf_rLogger.directories) {
        this.mf_rLogger.directories(this, "... got server " + rServer);
      }
      if (this.mf_rLogger.directories) {
        this.mf_rLogger.directories(this, "Get slot ...");
      }
      this.m_rSlot = rServer.getSlot();

      if (this.mf_rLogger.directories) {
        this.mf_rLogger.directories(this, "... got slot " + this.m_rSlot);
      }
      // Current time of day with milliseconds, in brackets. It tags both the origin name and the
      // roblet name, so one load can be told from another.
      // The formatter is shared by the load threads of all registrars.
      String strTimestamp;
      synchronized (ms_rSimpleDateFormat) {
        strTimestamp = ms_rSimpleDateFormat.format(new Date());
      }

      // The origin is named by the server name plus the timestamp, so a server "alpha" gives
      // "alpha-[14:03:07.512]". OriginImpl tags every log entry it forwards with this name.
      this.m_rOriginImpl = new OriginImpl(this.mf_rLogger, this.mf_strServer + "-" + strTimestamp, this.mf_rRobletRegistrar, this.mf_rNameMap);

      // The origin is offered before the roblet runs, so it is already in place while the roblet
      // runs.
      this.m_rSlot.offerRemote(this.m_rOriginImpl);
      if (this.mf_rLogger.directories) {
        this.mf_rLogger.directories(this, "Running roblet " + strTimestamp + " ...");
      }
      // The roblet gets this host's address plus the same timestamp, and the logger's directories
      // switch.
      this.m_rSlot.run(new DirectoryRoblet(this.mf_rLogger.directories, InetAddress.getLocalHost().getHostAddress() + "-" + strTimestamp));

      if (this.mf_rLogger.directories) {
        this.mf_rLogger.directories(this, "... finished running roblet " + strTimestamp);
      }
      // Reached only when every step above succeeded; otherwise m_rFar stays null and runAndGetFar
      // returns null.
      this.m_rFar = ((Far)this.m_rSlot.obtainProxy(Far.class));
    }
    catch (InterruptedException exc)
    {
      if (this.mf_rLogger.directories)
      {
        this.mf_rLogger.directories(this, "INTERRUPTED");
        return;
      }
    }
    catch (Exception exc)
    {
      if (this.mf_rLogger.directories) {
        this.mf_rLogger.directories(this, exc);
      }
    }
    finally
    {
      if (this.mf_rLogger.directories) {
        this.mf_rLogger.directories(this, "FINALLY");
      }
    }
  }

  Far runAndGetFar(RegistrarStore arg_rRegistrarStore)
    throws InterruptedException
  {
    if (this.mf_rLogger.directories) {
      this.mf_rLogger.directories(this, "START " + getName());
    }
    start();
    for (;;)
    {
      if (this.mf_rLogger.directories) {
        this.mf_rLogger.directories(this, "JOIN " + getName() + " " + "for " + 10 + " seconds ..." + "");
      }
      // Joining in 10 second steps lets the loop check the registrar between waits instead of
      // blocking on a long load.
      join(10000L);

      if (this.mf_rLogger.directories) {
        this.mf_rLogger.directories(this, "... joined " + getName() + " " + "for " + 10 + " seconds" + "");
      }
      // Once the thread has ended, the join makes its write to m_rFar visible here.
      if (!isAlive()) {
        break;
      }
      // While the load is still running, a removed registrar causes the thread to be interrupted
      // and awaited, and null is returned.
      if (arg_rRegistrarStore.doBreak(this.mf_rRobletRegistrar))
      {
        if (this.mf_rLogger.directories) {
          this.mf_rLogger.directories(this, "INTERRUPT " + getName());
        }
        interrupt();

        if (this.mf_rLogger.directories) {
          this.mf_rLogger.directories(this, "JOIN " + getName() + " ...");
        }
        join();

        if (this.mf_rLogger.directories) {
          this.mf_rLogger.directories(this, "... joined " + getName());
        }
        return null;
      }
    }
    return this.m_rFar;
  }

  void unrun()
  {
    // With no slot nothing was offered, so there is nothing to revoke.
    if (this.m_rSlot != null) {
      this.m_rSlot.revokeRemote(this.m_rOriginImpl);
    }
  }

  private final Logger mf_rLogger;
  private final Client mf_rClient;
  private final RobletRegistrar mf_rRobletRegistrar;
  private final NameMap mf_rNameMap;
  private final String mf_strServer;
  private Slot m_rSlot;
  private OriginImpl m_rOriginImpl;
  private Far m_rFar;
  /**
   * SimpleDateFormat is not thread-safe, so this shared instance is used only inside the
   * synchronized block in run.
   */
  private static SimpleDateFormat ms_rSimpleDateFormat = new SimpleDateFormat("[HH:mm:ss.SSS]");
}
