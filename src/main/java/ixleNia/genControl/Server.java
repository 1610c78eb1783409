package ixleNia.genControl;

import ixleNia.genControl.base.BaseModule;
import ixleNia.genControl.base.jini.Log;
import ixleNia.genControl.base.jini.ServiceList;
import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.client.server.Slots;
import ixleNia.genControl.log.LogBook;
import ixleNia.genControl.log.LogConverter;
import ixleNia.genControl.server.shell.connect.Listener;
import ixleNia.genControl.server.slots.SlotsEngine;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.rmi.server.RemoteObject;

import org.roblet.Version;
import org.roblet.directory.jini.core.RobletService;

/**
 * The server runtime: its ID, log, modules and port. The constructor starts it: it initialises
 * the BaseModule and then the modules in the order given, binds the port
 * (ixleNia.genControl.port, 0 for a free one) and tells the Module3 modules the server's name.
 * A module's shutdown, or shutdown(), ends it: the port is closed, every module's moduleDone is
 * called and the logger is ended.
 */
public class Server
{
  /**
   * A module that could not be loaded or whose moduleInit threw; the server did not start.
   */
  public static class ModuleInitializationException
    extends Exception
  {
    private static final long serialVersionUID = 1L;

    /**
     * The module object, or its class name where it could not be loaded.
     */
    public final transient Object mf_oModule;

    public ModuleInitializationException (Throwable rCause, Object oModule)
    {
      super ("Module " + (oModule instanceof String ? oModule : oModule.getClass ().getName ()) +
             " failed: " + rCause, rCause);
      mf_oModule = oModule;
    }
  }

  /** Without ixleNia.genControl.port the server listens here. */
  public static final int         mfs_iDefaultPort = 2001;

  final ID                        mf_rID;
  final Logger                    mf_rLogger;
  final ThreadGroup               mf_rThreadGroup;
  final ModuleCollection          mf_rModuleCollection;
  final ServerSocket              mf_rServerSocket;
  final SlotsEngine               mf_rSlotsEngine;
  final Listener                  mf_rListener;
  private ServiceList             m_rServiceList;
  private final String            mf_strName;
  private boolean                 m_bShutdown;
  private boolean                 m_bEnded;

  public Server (String [] astrModuleClassNames)
    throws ModuleInitializationException, IOException
  {
    mf_rID = new ID ();
    LogBook rLogBook = new LogBook ();
    LogConverter rLogConverter = new LogConverter (rLogBook);
    mf_rLogger = new Logger (rLogBook, rLogConverter, mf_rID, new Memorizer.Out ()
      {
        public void println (Object object)
        {
          System.out.println (object);
        }
      });
    if (mf_rLogger.version) mf_rLogger.version (Version.mfs_strProduct);
    mf_rThreadGroup = new ThreadGroup ("genControl");
    ixleNia.genControl.modules.Use rUse = new ixleNia.genControl.modules.Use ();
    mf_rModuleCollection = new ModuleCollection (mf_rLogger, rUse, new ModuleCollection.Shutdown ()
      {
        public void shutdown ()
        {
          Server.this.shutdown ();
        }
      }, mf_rThreadGroup);
    Client rClient = new Client ();

    try
    {
      // the runtime's own module comes before the named ones
      if (mf_rLogger.module) mf_rLogger.module (this, "Load module " + BaseModule.class.getName ());
      mf_rModuleCollection.initModule (new BaseModule (rLogConverter, mf_rLogger, rClient, mf_rModuleCollection));
      for (int i = 0; i < astrModuleClassNames.length; i++)
      {
        if (mf_rLogger.module) mf_rLogger.module (this, "Load module " + astrModuleClassNames [i]);
        Object oModule;
        try
        {
          oModule = Class.forName (astrModuleClassNames [i]).getDeclaredConstructor ().newInstance ();
        }
        catch (Throwable rThrowable)
        {
          mf_rLogger.log (this, rThrowable);
          throw new ModuleInitializationException (rThrowable, astrModuleClassNames [i]);
        }
        mf_rModuleCollection.initModule (oModule);
      }
      mf_rServerSocket = new ServerSocket (Integer.getInteger ("ixleNia.genControl.port", mfs_iDefaultPort).intValue ());
      mf_rSlotsEngine = new SlotsEngine (mf_rLogger, rUse, mf_rThreadGroup, mf_rModuleCollection);
      try
      {
        mf_rListener = new Listener (mf_rLogger, mf_rThreadGroup, mf_rServerSocket, mf_rSlotsEngine, mf_rID);
      }
      catch (ReflectiveOperationException rException)
      {
        throw new IOException (rException);
      }
      mf_rListener.start ();
    }
    catch (ModuleInitializationException | IOException | RuntimeException rException)
    {
      // the modules initialised so far are ended again
      mf_rLogger.log (this, "Server does not start: " + rException);
      end ();
      throw rException;
    }
    mf_strName = getHostAddress () + ":" + mf_rServerSocket.getLocalPort ();
    mf_rLogger.log (this, "Server open at " + mf_strName);
    // published in every lookup service found: the slots (by their stub) and the name
    m_rServiceList = new ServiceList (new Log (mf_rLogger.directories)
      {
        public void log (Object rCaller, Serializable rMessage)
        {
          mf_rLogger.directories (rCaller, rMessage);
        }
      }, mf_rThreadGroup, rClient);
    m_rServiceList.publish ((Slots) RemoteObject.toStub (mf_rSlotsEngine), mf_strName);
    m_rServiceList.publish (new RobletService (mf_strName), mf_strName);
    mf_rModuleCollection.serverOpen (mf_strName);
  }

  private static String getHostAddress ()
  {
    try
    {
      return InetAddress.getLocalHost ().getHostAddress ();
    }
    catch (UnknownHostException rException)
    {
      return InetAddress.getLoopbackAddress ().getHostAddress ();
    }
  }

  public int getPort ()
  {
    return mf_rServerSocket.getLocalPort ();
  }

  /**
   * "ip:port"
   */
  public String getName ()
  {
    return mf_strName;
  }

  public ID getID ()
  {
    return mf_rID;
  }

  /**
   * Starts the end of the server and returns; waitForEnd waits for it. The end runs on a thread of
   * its own, since the caller may be a module's or a roblet's thread that the end waits for.
   */
  public void shutdown ()
  {
    synchronized (this)
    {
      if (m_bShutdown)
        return;
      m_bShutdown = true;
    }
    if (mf_rLogger.main) mf_rLogger.main (this, "shutdown()");
    new Thread (mf_rThreadGroup, "shutdown")
      {
        public void run ()
        {
          end ();
        }
      }.start ();
  }

  private void end ()
  {
    try
    {
      // directories stop listing the name before the port closes
      if (m_rServiceList != null)
        m_rServiceList._ServiceList ();
      if (mf_rServerSocket != null)
      {
        try
        {
          mf_rServerSocket.close ();
        }
        catch (IOException rException)
        {
          mf_rLogger.log (this, rException);
        }
      }
      if (mf_rListener != null)
        mf_rListener._Listener ();
      if (mf_rSlotsEngine != null)
        mf_rSlotsEngine._SlotsEngine ();
      mf_rModuleCollection.doneModules ();
      mf_rLogger.log (this, "Server ended");
      mf_rLogger.listMemory ();
      mf_rLogger._Logger ();
    }
    finally
    {
      synchronized (this)
      {
        m_bEnded = true;
        notifyAll ();
      }
    }
  }

  public synchronized /* BLOCKING */ void waitForEnd ()
    throws InterruptedException
  {
    while (!m_bEnded)
      wait ();
  }
}
