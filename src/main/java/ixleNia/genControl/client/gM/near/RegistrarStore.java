/*
 * Tracks which registrars are wanted and keeps one RegistrarThread per registrar. add marks a
 * registrar as wanted and starts a thread for it unless one is already mapped; remove only unmarks
 * it. Each thread polls doBreak, which returns true once its registrar is no longer wanted and
 * then drops the thread's map entry, so a later add starts a fresh thread. All methods synchronize
 * on the store.
 */
package ixleNia.genControl.client.gM.near;

import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.gM.NameMap;
import ixleNia.genControl.client.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.roblet.directory.jini.core.RobletRegistrar;

public class RegistrarStore
{
  public RegistrarStore(Logger arg_rLogger, Client arg_rClient)
  {
    this.mf_rLogger = arg_rLogger;
    this.mf_rClient = arg_rClient;
  }

  /**
   * Interrupts every mapped thread but leaves both collections unchanged.
   */
  public synchronized void _RegistrarStore()
  {
    Iterator rIterator = this.mf_rHashMap_RobletRegistrar_RegistrarThread.values().iterator();
    while (rIterator.hasNext())
    {
      RegistrarThread rRegistrarThread = (RegistrarThread)rIterator.next();

      rRegistrarThread.interrupt();
    }
  }

  public synchronized void add(RobletRegistrar arg_rRobletRegistrar, NameMap arg_rNameMap)
  {
    if (this.mf_rLogger.directories) {
      this.mf_rLogger.directories(this, "add(" + arg_rRobletRegistrar + ")");
    }
    this.mf_rHashSet_RobletRegistrar.add(arg_rRobletRegistrar);

    // If a thread is still mapped, a repeated add only marks the registrar as wanted again. That
    // thread's next doBreak then sees it and keeps running.
    if (this.mf_rHashMap_RobletRegistrar_RegistrarThread.containsKey(arg_rRobletRegistrar)) {
      return;
    }
    RegistrarThread rRegistrarThread = new RegistrarThread(this.mf_rLogger, this.mf_rClient, this, arg_rRobletRegistrar, arg_rNameMap);

    this.mf_rHashMap_RobletRegistrar_RegistrarThread.put(arg_rRobletRegistrar, rRegistrarThread);

    if (this.mf_rLogger.directories) {
      this.mf_rLogger.directories(this, "START " + rRegistrarThread);
    }
    rRegistrarThread.start();
  }

  public synchronized void remove(RobletRegistrar arg_rRobletRegistrar)
  {
    if (this.mf_rLogger.directories) {
      this.mf_rLogger.directories(this, "remove(" + arg_rRobletRegistrar + ")");
    }
    this.mf_rHashSet_RobletRegistrar.remove(arg_rRobletRegistrar);
  }

  synchronized boolean doBreak(RobletRegistrar arg_rRobletRegistrar)
  {
    if (this.mf_rLogger.directories) {
      this.mf_rLogger.directories(this, "doBreak(" + arg_rRobletRegistrar + ")");
    }
    boolean bDoBreak = !this.mf_rHashSet_RobletRegistrar.contains(arg_rRobletRegistrar);

    if (bDoBreak)
    {
      if (this.mf_rLogger.directories) {
        this.mf_rLogger.directories(this, "doBreak(" + arg_rRobletRegistrar + ")" + " free it");
      }
      // The entry is dropped here, under the same lock as add, so a thread is unmapped at the
      // moment it is told to stop.
      this.mf_rHashMap_RobletRegistrar_RegistrarThread.remove(arg_rRobletRegistrar);
    }
    return bDoBreak;
  }

  private final Logger mf_rLogger;
  private final Client mf_rClient;
  private final HashSet<RobletRegistrar> mf_rHashSet_RobletRegistrar = new HashSet();

  private final HashMap<RobletRegistrar, RegistrarThread> mf_rHashMap_RobletRegistrar_RegistrarThread = new HashMap();
}
