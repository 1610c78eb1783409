/*
 * Directory module that starts a class-serving HTTP daemon in moduleInit. In serverOpen it starts
 * the Reggie lookup registrar on a helper thread and waits for it, then starts a discovery handler
 * that mirrors registrar names into a NameSet. getUnit gives each roblet its own client or server
 * unit, cached in the roblet handle. robletDone takes those units back out and resets them.
 * moduleDone stops the parts in reverse order of startup. main only supplies default properties
 * and hands over to the genControl main entry point with this class's name.
 */
package ixleNia.genMediator;

import ixleNia.genControl.client.connect.Name;
import ixleNia.genControl.modules.Module3;
import ixleNia.genControl.modules.ModuleContext;
import ixleNia.genControl.modules.RobletHandle;
import ixleNia.genMediator.client.DirectoryListener;
import ixleNia.genMediator.client.DiscoveryHandler;
import ixleNia.genMediator.reggie.RegistrarImpl;
import ixleNia.genMediator.tool.ClassServer;

import java.net.InetAddress;
import java.rmi.RemoteException;

import org.roblet.Unit;
import org.roblet.Version;
import org.roblet.directory.unit.Directory4ClientUnit;
import org.roblet.directory.unit.Directory4ServerUnit;

/**
 * Modul des Verzeichnisses:
 * startet HTTP-Daemon und Reggie (Jini-Lookup) und stellt die Einheiten
 * {@code Directory4ClientUnit} und {@code Directory4ServerUnit} bereit.<br>
 */

public
  class Main
  implements Module3
{
    /**
     * Relative file name, installed as java.security.policy in startReggie.
     */
    private static final String                   mfs_strReggie_Policy= "reggie.policy";
    /**
     * This value is read once at class load. It is used both as the HTTP port and inside the
     * codebase URL, so the two always agree. A non-numeric value makes parseInt in startHTTPD
     * throw, and that aborts moduleInit.
     */
    private static final String                   mfs_strHTTPDPort= System.getProperty("ixleNia.genMediator.httpd.port","8080");

    private Logger                      m_rLogger;
    private ModuleContext               m_rModuleContext;
    private ThreadGroup                 m_rThreadGroup;
    /**
     * Written by StartReggieThread only after startReggie returns normally. serverOpen reads it
     * after join(), which makes the write visible to the reading thread.
     */
    private boolean                     m_bReggieOK;

    private ClassServer                 m_rClassServer;
    /**
     * Stays null until Reggie has started, which is why stopReggie checks it.
     */
    private RegistrarImpl               registrarImpl;
    /**
     * Created in startHandler. getUnit hands this reference to each new client unit.
     */
    private NameSet                     m_rNameSet;
    private DiscoveryHandler            m_rDiscoveryHandler;










    public static
      void main(String[] rastrArg)
    {
      System.out.println(
        "\n" + Version.mfs_strProduct + "\n"
        + "Copyright (C) 2001-2015  verzeichnis.example, Erika Beispiel" + "\n"
        + "http://verzeichnis.example" + "\n"
        + "Verzeichnis\n"
      );

      System.out.flush();
      // Each default applies only when the property is not already set, so -D options on the
      // command line take precedence.
      if (null == System.getProperty("ixleNia.genControl.port"))
      {
      	System.setProperty("ixleNia.genControl.port","0");
      }
      if (null == System.getProperty("ixleNia.genControl.log"))
      {
        System.setProperty("ixleNia.genControl.log","terminal,long");
      }
      if (null == System.getProperty("org.roblet.directory.log"))
      {
        System.setProperty("org.roblet.directory.log","updates");
      }
      // Unlike the defaults above, this property is always overwritten.
      System.setProperty("org.roblet.server.quiet","true");
      // Passes this class's name as the only argument.
      ixleNia.genControl.main.Main.main(new String[]{Main.class.getName()});
    }





    /* ****************************************************************
     * interface Module
     * **************************************************************** */

  /* ----------------------------------------------------------------
   * moduleInit()
   * ---------------------------------------------------------------- */

    public
      void moduleInit(ModuleContext rModuleContext)
      throws Exception
    {
      // The logger is created first, because every later step tests its flags.
      m_rLogger= new Logger(rModuleContext.getLogger());
      if (m_rLogger.module)
        m_rLogger.module(this,"moduleInit() - TRY");
      try
      {
        // The init thread's group is remembered so that the Reggie starter thread later runs in
        // this group, not in the group of whatever thread calls serverOpen.
        m_rThreadGroup= Thread.currentThread().getThreadGroup();
        m_rModuleContext= rModuleContext;
        // The daemon starts here, before serverOpen sets the RMI codebase URL that points at its
        // port.
        startHTTPD();
      }
      finally
      {
        if (m_rLogger.module)
          m_rLogger.module(this,"moduleInit() - FINALLY");
      }
    }



  /* ----------------------------------------------------------------
   * serverOpen()
   * ---------------------------------------------------------------- */

    public void serverOpen(String strName)
    {
      StartReggieThread     rStartReggieThread;

      if (m_rLogger.module)
        m_rLogger.module(this,"serverOpen() - TRY");
      try
      {
        rStartReggieThread= new StartReggieThread(m_rThreadGroup,strName);
        rStartReggieThread.start();
        // start followed by join runs startReggie on a fresh thread in the module's group, while
        // serverOpen still blocks until it ends.
        rStartReggieThread.join();
        // Any exception in startReggie leaves the flag false. The module is then shut down and no
        // handler is started.
        if (!m_bReggieOK)
        {
          if (m_rLogger.module)
            m_rLogger.module(this,"Shutdown server due to exception");
          m_rModuleContext.shutdown();
          return;
        }
        try
        {
          startHandler();
        }
        catch (java.rmi.RemoteException rRemoteException)
        {
          if (m_rLogger.module)
            m_rLogger.module(this,rRemoteException);
          if (m_rLogger.module)
            m_rLogger.module(this,"Shutdown server due to exception");
          // A failure while creating the discovery handler also shuts the module down.
          m_rModuleContext.shutdown();
        }
      }
      catch (InterruptedException rInterruptedException)
      {
        // If the join is interrupted, the exception is only logged: there is no shutdown and no
        // handler.
        if (m_rLogger.module)
          m_rLogger.module(this,rInterruptedException);
      }
      finally
      {
        if (m_rLogger.module)
          m_rLogger.module(this,"serverOpen() - FINALLY");
      }
    }

    private
      class StartReggieThread
      extends Thread
    {
        private final String  mf_strName;

        StartReggieThread(ThreadGroup rThreadGroup, String strName)
        {
          super(rThreadGroup,"Reggie-Starter");
          mf_strName= strName;
        }

        public
          void run()
        {
          if (m_rLogger.module)
            m_rLogger.module(this,"BEGIN");
          try
          {
            startReggie(mf_strName);
            m_bReggieOK= true;
          }
          catch (java.lang.Exception rException)
          {
            if (m_rLogger.module)
              m_rLogger.module(this,rException);
          }
          finally
          {
            if (m_rLogger.module)
              m_rLogger.module(this,"END");
          }
        }
    }






  /* ----------------------------------------------------------------
   * moduleDone()
   * ---------------------------------------------------------------- */

    public void moduleDone()
    {
      if (m_rLogger.module)
        m_rLogger.module(this,"moduleDone() - TRY");
      try
      {
        // Reverse of startup: handler, then registrar, then HTTP daemon.
        stopHandler();
        stopReggie();
        stopHTTPD();
      }
      finally
      {
        if (m_rLogger.module)
          m_rLogger.module(this,"moduleDone() - FINALLY");
      }
    }



  /* ----------------------------------------------------------------
   * HTTP Daemon
   * ---------------------------------------------------------------- */

    private
      void startHTTPD()
      throws Exception
    {
      int     iPort;

      if (m_rLogger.module)
        m_rLogger.module(this,"Start HTTP daemon");
      iPort= Integer.parseInt(mfs_strHTTPDPort);
      m_rClassServer= new ClassServer(m_rLogger,iPort,".",false,true);
      m_rClassServer.start();
    }



    private
      void stopHTTPD()
    {
      if (m_rLogger.module)
        m_rLogger.module(this,"Stop HTTP daemon");
      try
      {
        // Exceptions from close are logged and swallowed, so moduleDone still completes.
        m_rClassServer.close();
      }
      catch (java.lang.Exception rException)
      {
        if (m_rLogger.module)
          m_rLogger.module(this,rException);
      }
    }



  /* ----------------------------------------------------------------
   * Reggie
   * ---------------------------------------------------------------- */

  /**
  * Start reggie with a given name.
  * @param  strName     the name of the registrar
  */

    private
      void startReggie(String strName)
      throws java.lang.Exception
    {
      String                hostname;

      if (m_rLogger.module)
        m_rLogger.module(this,"Start reggie");
      hostname =
          InetAddress.getLocalHost().getHostAddress();
      // These properties are JVM-wide and are set before the registrar is constructed, so that it
      // sees them.
      System.setProperty("java.security.policy", mfs_strReggie_Policy);
      System.setProperty("java.rmi.server.hostname", hostname);
      System.setProperty("java.rmi.server.codebase",
          "http://" + hostname + ":" +
          mfs_strHTTPDPort+ "/ixleNia.genMediator.jar");
      registrarImpl= new RegistrarImpl(strName);
    }



    private
      void stopReggie()
    {
      if (m_rLogger.module)
        m_rLogger.module(this,"Stop reggie");
      // The registrar is null when startReggie never ran or threw before assigning it.
      if (registrarImpl!=null)
        registrarImpl.destroy();
    }




  /* ----------------------------------------------------------------
   * Handler
   * ---------------------------------------------------------------- */

    private
      void startHandler()
      throws java.rmi.RemoteException
    {
      // This local listener turns discovered additions and removals into NameSet updates. Each
      // update raises the change counter and wakes threads blocked in waitChange.
      class DirectoryListenerImpl
      implements DirectoryListener
      {
      	public void addedName(Name rName)
      	{
      	  if (m_rLogger.updates)
            m_rLogger.updates(this,"added " + rName);
          m_rNameSet.add(rName.toString());
      	}

      	public void removedName(Name rName)
      	{
      	  if (m_rLogger.updates)
            m_rLogger.updates(this,"removed " + rName);
      	  m_rNameSet.remove(rName.toString());
      	}
      }

      m_rNameSet= new NameSet();
      // The handler runs at the caller's thread priority and works against the registrar's proxy.
      m_rDiscoveryHandler=
        new DiscoveryHandler(
          Thread.currentThread().getPriority(),
          m_rLogger,
          new DirectoryListenerImpl(),
          registrarImpl.proxy
        );
    }

    private
    void stopHandler()
    {
        // The handler is null when serverOpen never reached startHandler.
        if (m_rDiscoveryHandler!=null)
            m_rDiscoveryHandler._DiscoveryHandler();
    }































/* ****************************************************************
 * interface Module3
 * **************************************************************** */

  public Unit getUnit(Class rClass, RobletHandle rRobletHandle)
  {
    if (m_rLogger.module)
      m_rLogger.module(this,"getUnit(" + rClass + ")");
    // Units are cached per roblet, keyed by the implementation class. The first request creates a
    // unit and stores it, later requests return the same instance, and robletDone finds it there.
    if (rClass == Directory4ClientUnit.class)
    {
    	Directory4ClientUnitImpl	rDirectory4ClientUnitImpl;
      rDirectory4ClientUnitImpl= (Directory4ClientUnitImpl)rRobletHandle.get(Directory4ClientUnitImpl.class);
      if (null != rDirectory4ClientUnitImpl)
      {
      	return rDirectory4ClientUnitImpl;
      }
      rDirectory4ClientUnitImpl= new Directory4ClientUnitImpl(m_rNameSet);
      rRobletHandle.put(Directory4ClientUnitImpl.class,rDirectory4ClientUnitImpl);
      return rDirectory4ClientUnitImpl;
    }
    else if (rClass == Directory4ServerUnit.class)
    {
    	Directory4ServerUnitImpl	rDirectory4ServerUnitImpl;
      rDirectory4ServerUnitImpl= (Directory4ServerUnitImpl)rRobletHandle.get(Directory4ServerUnitImpl.class);
      if (null != rDirectory4ServerUnitImpl)
      {
      	return rDirectory4ServerUnitImpl;
      }
      // The server unit publishes through the registrar proxy, so it needs the registrar created
      // in startReggie.
      rDirectory4ServerUnitImpl= new Directory4ServerUnitImpl(m_rLogger,registrarImpl.proxy);
      rRobletHandle.put(Directory4ServerUnitImpl.class,rDirectory4ServerUnitImpl);
      return rDirectory4ServerUnitImpl;
    }
    // Any other unit class is not offered by this module.
    return null;
  }

  /**
   * Nothing to prepare here, because getUnit creates units lazily.
   */
  public void robletInit(RobletHandle rRobletHandle)
  {
  }

  public void robletDone(RobletHandle rRobletHandle)
  {
    if (m_rLogger.module)
      m_rLogger.module(this,"robletDone (" + rRobletHandle + ")");
    Directory4ClientUnitImpl    rDirectory4ClientUnitImpl;
    // remove rather than get, so the handle drops the unit. reset then interrupts its waiting
    // threads.
    rDirectory4ClientUnitImpl= (Directory4ClientUnitImpl)rRobletHandle.remove(Directory4ClientUnitImpl.class);
    if (null != rDirectory4ClientUnitImpl)
    {
      rDirectory4ClientUnitImpl.reset();
    }
    Directory4ServerUnitImpl    rDirectory4ServerUnitImpl;
    // reset calls _ProtocolGroup() on every group this roblet created through setName.
    rDirectory4ServerUnitImpl= (Directory4ServerUnitImpl)rRobletHandle.remove(Directory4ServerUnitImpl.class);
    if (null != rDirectory4ServerUnitImpl)
    {
      rDirectory4ServerUnitImpl.reset();
    }
  }

}
