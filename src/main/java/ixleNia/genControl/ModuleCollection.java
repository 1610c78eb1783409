/*
 * Keeps the loaded server modules in registration order and passes server events on to them. Each
 * object given to initModule is wrapped in a ModuleData with its own thread group and initialised
 * on a separate thread that the caller waits for. It is appended only if that init succeeded.
 * Later calls walk the list: Module objects answer getUnit, getUnit4Slot and resetUnit4Slot, every
 * other module is treated as a Module2 for roblet events and getUnit_Module2, and Module3 objects
 * also get serverOpen. robletInit fills the robot and handle maps that getUnit_Module2 and
 * getRoblet read, so it must come first for each robot.
 */
package ixleNia.genControl;

import ixleNia.genControl.base.BaseModule;
import ixleNia.genControl.modules.Log;
import ixleNia.genControl.modules.Module;
import ixleNia.genControl.modules.Module2;
import ixleNia.genControl.modules.Module3;
import ixleNia.genControl.modules.ModuleContext;
import ixleNia.genControl.modules.RobletHandle;
import ixleNia.genControl.modules.Slot;
import ixleNia.genControl.modules.Supervisor;
import ixleNia.genControl.server.ProxyInvokationHandler;
import ixleNia.genControl.server.RobletHandleImpl;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.roblet.Roblet;
import org.roblet.Robot;
import org.roblet.Unit;

@SuppressWarnings ("serial")
public class ModuleCollection
  extends ArrayList<ModuleCollection.ModuleData>
  implements BaseModule.RobletFinder
{
  private final Logger logger;
  // Raised and lowered around each roblet-facing call, with lower in a finally block so the pair
  // stays balanced on exceptions; the same object is handed to Module.moduleInit.
  private final ixleNia.genControl.modules.Use use;
  private final Shutdown shutdown;
  private final ThreadGroup threadGroup;
  // Handle per robot, added by robletInit and removed by robletDone; wrapped for synchronized
  // access.
  private final Map<Robot, RobletHandleImpl> robotHandles;
  // Weak keys: an entry disappears once its handle is no longer strongly reachable elsewhere,
  // after which getRoblet returns null for it.
  private final Map<RobletHandle, Roblet> handleRoblets;

  public ModuleCollection (Logger                        logger,
                           ixleNia.genControl.modules.Use use,
                           Shutdown                      shutdown,
                           ThreadGroup                   threadGroup)
  {
    this.logger      = logger;
    this.use         = use;
    this.shutdown    = shutdown;
    this.threadGroup = threadGroup;

    robotHandles = Collections.synchronizedMap (new HashMap<Robot, RobletHandleImpl> ());
    handleRoblets = Collections.synchronizedMap (new WeakHashMap<RobletHandle, Roblet> ());
  }

  // Holds the object under each module interface it implements and null for the others, so callers
  // choose the dispatch path by null checks; one object may fill several fields.
  static class ModuleData
  {
    public final Module        module;
    public final Module2       module2;
    public final Module3       module3;
    public final String        name;
    public final ThreadGroup   threadGroup;

    ModuleData (Object object, ThreadGroup parent)
    {
      module      = (object instanceof Module) ? (Module) object : null;
      module2     = (object instanceof Module2) ? (Module2) object : null;
      module3     = (object instanceof Module3) ? (Module3) object : null;
      name        = object.getClass ().getName ();
      // Each module gets a thread group named after its class, nested under the collection's group
      // and capped at Priority.MODULE.
      threadGroup = new ThreadGroup (parent, name);
      threadGroup.setMaxPriority (Priority.MODULE);
    }
  }

  public void initModule (Object module)
    throws Server.ModuleInitializationException
  {
    if (logger.module) logger.module (this, "initModule() - TRY");
    try
    {
      ModuleData md = new ModuleData (module, threadGroup);
      ModuleInitThread t = new ModuleInitThread (md);
      t.start ();
      // Blocks until init has finished even if interrupted; the completed join also makes the
      // throwable written by the init thread visible here.
      t.joinUninterruptable ();
      if (t.throwable != null)
      {
        throw new Server.ModuleInitializationException (t.throwable, module);
      }
      // Reached only after a successful init, so a module whose init threw never receives later
      // calls.
      add (md);
    }
    finally
    {
      if (logger.module) logger.module (this, "initModule() - FINALLY");
    }
  }

  // Runs one module's init inside that module's thread group and records any failure for
  // initModule instead of letting it escape the thread.
  private class ModuleInitThread
    extends Thread
  {
    private final Supervisor        supervisor;
    private final ModuleContext     moduleContext;
    Throwable                       throwable;
    private final ModuleData        moduleData;

    ModuleInitThread (ModuleData md)
    {
      super (md.threadGroup, "initializer");
      supervisor    = new ModuleSupervisor (new ModuleLog  (md.name));
      moduleContext = new ModuleContextImpl (new ModuleLogger (md.name));
      moduleData    = md;
    }

    @Override
    public void run ()
    {
      // Module objects init at SLOT and the rest at MODULE; both values fit under the group
      // maximum set in ModuleData.
      if (moduleData.module != null)
      {
        setPriority (Priority.SLOT);
      }
      else
      {
        setPriority (Priority.MODULE);
      }
      if (logger.module) logger.module (this, "START");
      try
      {
        // Any object that is not a Module is taken to be a Module2 here.
        if (moduleData.module != null)
        {
          moduleData.module.moduleInit (supervisor, use);
        }
        else
        {
          if (logger.module) logger.module (this, "Init " + moduleData.name);
          moduleData.module2.moduleInit (moduleContext);
        }
      }
      catch (Throwable x)
      {
        // Errors as well as exceptions are logged and stored, and initModule rethrows them
        // wrapped.
        logger.log (this, x);
        throwable = x;
      }
      finally
      {
        if (logger.module) logger.module (this, "FINALLY");
      }
    }

    /**
     * Keeps joining until the thread is dead, remembering any interrupt and restoring the caller's
     * interrupt flag afterwards so it is not lost.
     */
    public /* BLOCKING */ void joinUninterruptable ()
    {
      boolean interrupted = false;
      while (isAlive ())
      {
        try
        {
          join ();
        }
        catch (InterruptedException e)
        {
          interrupted = true;
        }
      }
      if (interrupted)
      {
        Thread.currentThread ().interrupt ();
      }
    }

    private class ModuleLog implements Log
    {
      private final String name;

      ModuleLog (String name)
      {
        this.name = name;
      }

      /**
       * Turns who and message into strings, keeping nulls as null, before handing them to the
       * shared logger under the module's name.
       */
      public void out (Object who, Class what, Object message)
      {
        logger.logModule (name,
                          (who     == null) ? null : who.toString (),
                          what,
                          (message == null) ? null : message.toString ());
      }
    }

    /**
     * Given to Module objects: shutdown forwards to the collection's Shutdown callback, and getLog
     * returns the log tied to this module's name.
     */
    private class ModuleSupervisor implements Supervisor
    {
      private final ModuleLog moduleLog;

      ModuleSupervisor (ModuleLog moduleLog)
      {
        this.moduleLog = moduleLog;
      }

      public void shutdown ()
      {
        if (logger.module) logger.module (this, "shutdown()");
        ModuleCollection.this.shutdown.shutdown ();
      }

      public Log getLog ()
      {
        if (logger.module) logger.module (this, "getLog()");
        return moduleLog;
      }
    }

    private class ModuleLogger implements ixleNia.genControl.modules.Logger
    {
      private final String name;

      ModuleLogger (String name)
      {
        this.name = name;
      }

      @Override
      public void log (Serializable what, Object where, Serializable message)
      {
        logger.logModule (name,
                          what,
                          where,
                          message);
      }
    }

    /**
     * Module2 counterpart of ModuleSupervisor, with the same shutdown forwarding and a logger tied
     * to the module's name.
     */
    private class ModuleContextImpl implements ModuleContext
    {
      private final ModuleLogger moduleLogger;

      ModuleContextImpl (ModuleLogger logger)
      {
        this.moduleLogger = logger;
      }

      public void shutdown ()
      {
        if (logger.module) logger.module (this, "shutdown()");
        ModuleCollection.this.shutdown.shutdown ();
      }

      @Override
      public ixleNia.genControl.modules.Logger getLogger ()
      {
        if (logger.module) logger.module (this, "getLogger()");
        return moduleLogger;
      }
    }
  }

  // Calls moduleDone on each registered module in registration order. Failures from a Module2 are
  // logged and the loop goes on, while an exception from a Module propagates and skips the
  // remaining modules.
  public void doneModules ()
  {
    if (logger.module) logger.module (this, "doneModules () begin");
    Iterator i = iterator ();
    while (i.hasNext ())
    {
      ModuleData md = (ModuleData) i.next ();
      if (md.module != null)
      {
        md.module.moduleDone ();
      }
      else
      {
        if (logger.module) logger.module (this, "Cleanup " + md.name);
        try
        {
          md.module2.moduleDone ();
        }
        catch (Exception x)
        {
          logger.log (this, x);
        }
      }
    }
    if (logger.module) logger.module (this, "doneModules () end");
  }

  // Tells each Module3 the host name; a module that throws is logged and does not stop the others.
  public void serverOpen (String hostname)
  {
    if (logger.module) logger.module (this, "serverOpen (" + hostname + ")");
    Iterator i = iterator ();
    while (i.hasNext ())
    {
      ModuleData md = (ModuleData) i.next ();
      if (md.module3 == null)
        continue;
      try
      {
        md.module3.serverOpen (hostname);
      }
      catch (Exception x)
      {
        logger.log (this, x);
      }
    }
  }

  // Registers a new roblet: creates its handle from the slot and the given use, records robot to
  // handle and handle to roblet, then lets every Module2 see the handle.
  public void robletInit (Robot                         robot,
                          Slot                          slot,
                          ixleNia.genControl.modules.Use use,
                          Roblet                        roblet)
  {
    // Raises the collection's own use field; the use parameter only goes into the new handle.
    this.use.raise ();
    try
    {
      if (logger.module) logger.module (this, "robletInit (" + robot + ")");
      RobletHandleImpl robletHandle = new RobletHandleImpl (slot, use);
      robotHandles.put (robot, robletHandle);
      handleRoblets.put (robletHandle, roblet);

      Iterator i = iterator ();
      while (i.hasNext ())
      {
        ModuleData md = (ModuleData) i.next ();
        if (md.module != null)
          continue;
        if (logger.module) logger.module (this,
                                          "robletInit (" + robot + ")" +
                                          " - consult " +
                                          md.name);
        // An exception from a module ends the loop and reaches the caller, and finally still
        // lowers the use.
        md.module2.robletInit (robletHandle);
      }
    }
    finally
    {
      this.use.lower ();
    }
  }

  public void robletDone (Robot robot)
  {
    use.raise ();
    try
    {
      if (logger.module) logger.module (this, "robletDone (" + robot + ")");
      // For an unknown robot this is null, and that null is still passed to each Module2.
      RobletHandleImpl robletHandle = robotHandles.remove (robot);
      Iterator i = iterator ();
      while (i.hasNext ())
      {
        ModuleData md = (ModuleData) i.next ();
        if (md.module != null)
          continue;
        if (logger.module) logger.module (this,
                                          "robletDone (" + robot + ")" +
                                          " - consult " +
                                          md.name);
        md.module2.robletDone (robletHandle);
      }
    }
    finally
    {
      use.lower ();
    }
  }

  // Returns the first non-null unit from Module objects in registration order, so an earlier
  // module shadows later ones for the same class; null when none answers.
  public Unit getUnit (Class clazz)
  {
    if (logger.module) logger.module (this, "getUnit () " + clazz);
    Iterator i = iterator ();
    while (i.hasNext ())
    {
      ModuleData md = (ModuleData) i.next ();
      if (md.module == null)
        continue;
      Unit unit = md.module.getUnit (clazz);
      if (unit != null)
        return unit;
    }
    return null;
  }

  public Unit getUnit_Module2 (Robot robot, Class clazz)
  {
    use.raise ();
    try
    {
      if (logger.module) logger.module (this, "getUnit_Module2(" + robot + "," + clazz + ")");
      // The robot must have been registered by robletInit and not yet removed, otherwise the next
      // line throws a NullPointerException.
      RobletHandleImpl robletHandle = robotHandles.get (robot);
      RobletHandleImpl.ProxyCash proxyCash = robletHandle.mf_rProxyCash;
            // proxies are cached per roblet handle, keyed by both the unit and its class
            synchronized (proxyCash)
            {
              // The lock on the cache means concurrent requests for one class on one handle build
              // at most one proxy.
              Unit proxy = proxyCash.getProxy (clazz);
              if (proxy != null)
              {
                if (logger.module) logger.module (this,
                                                  "getUnit_Module2(" + robot + "," + clazz + ")" +
                                                  " cached " +
                                                  proxy);
                return proxy;
              }
              // The first Module2 that returns a unit wins, and its thread group is kept for the
              // proxy's handler.
              Unit unit = null;
              ThreadGroup moduleThreadGroup = null;
              Iterator i = iterator ();
              while (i.hasNext ())
              {
                ModuleData md = (ModuleData) i.next ();
                if (md.module != null)
                  continue;
                if (logger.module) logger.module (this,
                                                  "getUnit_Module2(" + robot + "," + clazz + ")" +
                                                  " - consult " +
                                                  md.name);
                unit = md.module2.getUnit (clazz, robletHandle);
                if (unit != null)
                {
                  moduleThreadGroup = md.threadGroup;
                  break;
                }
              }
              if (unit == null)
              {
                if (logger.module) logger.module (this,
                                                  "getUnit_Module2(" + robot + "," + clazz + ")" +
                                                  " - no module returned a unit");
                return null;
              }

              if (logger.module) logger.module (this,
                                                "getUnit_Module2(" + clazz + ")" +
                                                " - create proxy for " + unit);
              // The proxy implements only clazz, is defined in the roblet handle's class loader
              // and routes calls through ProxyInvokationHandler with the owning module's thread
              // group.
              proxy = (Unit)
                      Proxy.newProxyInstance (robletHandle.mf_rClassLoader,
                                              new Class[] {clazz},
                                              new ProxyInvokationHandler (
                                                      logger,
                                                      moduleThreadGroup,
                                                      robletHandle,
                                                      clazz,
                                                      unit));
              // Cached under both the unit and its class.
              proxyCash.add (unit, proxy);
              proxyCash.add (clazz, proxy);
              if (logger.module) logger.module (this,
                                                "getUnit_Module2(" + clazz + ")" +
                                                " new " + proxy);
              return proxy;
            }
    }
    finally
    {
      use.lower ();
    }
  }

  // Same first-match search as getUnit but with slot context; the use parameter is forwarded to
  // each Module while the field is what gets raised.
  public Unit getUnit4Slot (Class clazz, ixleNia.genControl.modules.Use use, Slot slot)
  {
    this.use.raise ();
    try
    {
      if (logger.module) logger.module (this, "getUnit4Slot () " + clazz + " - " + slot);
      Iterator i = iterator ();
      while (i.hasNext ())
      {
        ModuleData md = (ModuleData) i.next ();
        if (md.module == null)
          continue;
        Unit unit = md.module.getUnit4Slot (clazz, use, slot);
        if (unit != null)
          return unit;
      }
      return null;
    }
    finally
    {
      this.use.lower ();
    }
  }

  // Stops at the first Module that reports it handled the unit; false means none did.
  public boolean resetUnit4Slot (Unit unit)
  {
    use.raise ();
    try
    {
      if (logger.module) logger.module (this, "resetUnit4Slot () " + unit);
      Iterator i = iterator ();
      while (i.hasNext ())
      {
        ModuleData md = (ModuleData) i.next ();
        if (md.module == null)
          continue;
        if (md.module.resetUnit4Slot (unit))
          return true;
      }
      return false;
    }
    finally
    {
      use.lower ();
    }
  }

  // Null if the handle was never registered or its weak entry has already been cleared.
  @Override
  public Roblet getRoblet (RobletHandle robletHandle)
  {
    return handleRoblets.get (robletHandle);
  }

    // Callback that every module supervisor and context forwards its shutdown request to.
    public interface Shutdown
    {
      public void shutdown ();
    }
}
