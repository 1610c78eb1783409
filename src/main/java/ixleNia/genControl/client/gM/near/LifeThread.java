/*
 * Keeps a remote Far alive and checks that it stays reachable. The life thread calls dontKill in a
 * loop, sets m_bOK after each success and then sleeps 10 seconds. The caller's thread runs
 * runAndObserve, which starts the life thread, clears m_bOK and checks 20 seconds later whether it
 * was set again. The volatile flag is the only state the two threads share. Once a check finds the
 * flag still false, the observer interrupts the life thread and returns.
 */
package ixleNia.genControl.client.gM.near;

import ixleNia.genControl.client.util.jini.far.Far;
import ixleNia.genControl.client.util.Logger;

class LifeThread
  extends Thread
{
  public volatile boolean m_bOK = true;

  LifeThread(Logger arg_rLogger, String arg_strRegistrar, Far arg_rFar)
  {
    super(arg_strRegistrar + "-life");
    setDaemon(true);
    this.mf_rLogger = arg_rLogger;

    this.mf_rFar = arg_rFar;
  }

  @Override
  public void run()
  {
    if (this.mf_rLogger.directories) {
      this.mf_rLogger.directories(this, "TRY");
    }
    try {

      for (;;)
      {
        far_dontKill();

        m_bOK = true;
        sleep(10000);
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
        this.mf_rLogger.directories(this, "FINALLY");
      }
    }
  }

  private void far_dontKill() throws InterruptedException
  {
    for (;;)
    {
      try
      {
        if (this.mf_rLogger.directories) {
          this.mf_rLogger.directories(this, "CALL Far.dontKill() " + " ...");
        }
        try
        {
          this.mf_rFar.dontKill();
        }
        finally
        {
          if (this.mf_rLogger.directories) {
            this.mf_rLogger.directories(this, "... called Far.dontKill()");
          }
        }
        return;
      }
      catch (RuntimeException exc)
      {
        // A runtime exception whose cause is an InterruptedException is rethrown as that cause, so
        // run ends instead of retrying.
        if ((exc.getCause() instanceof InterruptedException))
        {
          throw ((InterruptedException)exc.getCause());
        }
        else
        {
          if (this.mf_rLogger.directories) {
            this.mf_rLogger.directories(this, exc);
          }
        }
        // Other failures are logged and retried after a random pause of 0 to 4999 ms, and the loop
        // returns only after one call succeeds.
        sleep((int)(5000.0D * Math.random()));
      }
    }
  }

  void runAndObserve()
    throws InterruptedException
  {
    if (this.mf_rLogger.directories) {
      this.mf_rLogger.directories(this, "START " + getName());
    }
    start();

    for (;;)
    {
      // the life thread has to set the flag again within the observation interval
      this.m_bOK = false;
      // The life thread sets the flag once every 10 seconds plus call time, so the flag stays
      // unset when a dontKill round, retries included, lasts longer than about 10 seconds.
      sleep(20000);

      if (!this.m_bOK) {
        break;
      }
      if (this.mf_rLogger.directories) {
        this.mf_rLogger.directories(this, "Roblet is fine");
      }
    }
    if (this.mf_rLogger.directories) {
      this.mf_rLogger.directories(this, "Roblet is unreachable");
    }
    if (this.mf_rLogger.directories) {
      this.mf_rLogger.directories(this, "INTERRUPT " + getName());
    }
    interrupt();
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
  private final Far mf_rFar;
}
