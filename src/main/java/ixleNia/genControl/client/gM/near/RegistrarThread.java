/*
 * Keeps a directory roblet running for one registrar for as long as the registrar is wanted. Each
 * round loads the roblet through a LoadThread and hands the Far to a LifeThread, which observes it
 * until it stops answering. The round then revokes the origin and asks the RegistrarStore whether
 * to stop; otherwise it waits a random time and loads again. An interrupt, for example from
 * _RegistrarStore, ends the loop.
 */
package ixleNia.genControl.client.gM.near;

import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.gM.NameMap;
import ixleNia.genControl.client.util.jini.far.Far;
import ixleNia.genControl.client.util.Logger;

import org.roblet.directory.jini.core.RobletRegistrar;

class RegistrarThread
  extends Thread
{
  RegistrarThread(Logger arg_rLogger, Client arg_rClient, RegistrarStore arg_rRegistrarStore, RobletRegistrar arg_rRobletRegistrar, NameMap arg_rNameMap)
  {
    super("registrar-" + arg_rRobletRegistrar);
    setDaemon(true);
    this.mf_rLogger = arg_rLogger;

    this.mf_rClient = arg_rClient;
    this.mf_rRegistrarStore = arg_rRegistrarStore;
    this.mf_rRobletRegistrar = arg_rRobletRegistrar;
    this.mf_rNameMap = arg_rNameMap;
  }

  @Override
  public void run()
  {
    if (this.mf_rLogger.directories) {
      this.mf_rLogger.directories(this, "BEGIN");
    }
    try {

      for (;;)
      {
        LoadThread rLoadThread = new LoadThread(this.mf_rLogger, getName(), this.mf_rClient, this.mf_rRobletRegistrar, this.mf_rNameMap);

        Far rFar = rLoadThread.runAndGetFar(this.mf_rRegistrarStore);
        // Null means either that the store asked to stop during loading or that the load did not
        // produce a Far; in both cases this thread ends.
        if (rFar == null) {
          return;
        }
        LifeThread rLifeThread = new LifeThread(this.mf_rLogger, getName(), rFar);
        try
        {
          // Returns only once the remote side is judged unreachable; an interrupt from outside
          // leaves through the finally block and the catch below.
          rLifeThread.runAndObserve();

        }
        finally
        {
          // Stops the life thread and revokes the origin even when the observation is interrupted.
          rLifeThread.interrupt();
          rLoadThread.unrun();
        }

        if (this.mf_rRegistrarStore.doBreak(this.mf_rRobletRegistrar)) {
          return;
        }
        // Waits a random 0 to 4999 ms before the next load.
        sleep((int)(5000.0D * Math.random()));
      }
    }
    catch (InterruptedException exc)
    {
      if (this.mf_rLogger.directories) {
        this.mf_rLogger.directories(this, "INTERRUPTED");
      }
    }
    finally
    {
      if (this.mf_rLogger.directories) {
        this.mf_rLogger.directories(this, "END");
      }
    }
  }

  private void sleep(int arg_iMillis)
    throws InterruptedException
  {
    if (this.mf_rLogger.directories) {
      this.mf_rLogger.directories(this, "SLEEP " + arg_iMillis / 1000 + " seconds ...");
    }
    Thread.sleep(arg_iMillis);

    if (this.mf_rLogger.directories) {
      this.mf_rLogger.directories(this, "... slept " + arg_iMillis / 1000 + " seconds");
    }
  }

  private final Logger mf_rLogger;
  private final Client mf_rClient;
  private final RegistrarStore mf_rRegistrarStore;
  private final RobletRegistrar mf_rRobletRegistrar;
  private final NameMap mf_rNameMap;
}
