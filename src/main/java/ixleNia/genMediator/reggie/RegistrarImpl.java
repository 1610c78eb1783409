package ixleNia.genMediator.reggie;

import com.sun.jini.reggie.RobletRegistrarProxy;
import com.sun.jini.reggie.TransientRegistrarImpl;
import com.sun.jini.thread.TaskManager;

import java.lang.reflect.Field;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import net.jini.config.AbstractConfiguration;
import net.jini.config.ConfigurationException;
import net.jini.config.NoSuchEntryException;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.export.Exporter;

/**
 * Der Jini-Lookup des Verzeichnisses: River's transient lookup service (Reggie), exported over
 * JRMP, whose proxy is a {@code RobletRegistrar} that tells the name of this server.
 */

public
  class RegistrarImpl
  extends TransientRegistrarImpl
{
    /**
     * The proxy that discovery hands to clients: a RobletRegistrar.
     */
    public final ServiceRegistrar           proxy;


    /**
     * Starts the lookup service (member of the public group) and its discovery.
     * @param  strName     the name ("ip:port") of the server that runs it
     */
    public
      RegistrarImpl(String strName)
      throws Exception
    {
      this(strName,new GateTaskManager());
    }

    private
      RegistrarImpl(String strName, final GateTaskManager rGateTaskManager)
      throws Exception
    {
      super(
        // Every entry but these two of the lookup service takes River's default.
        new AbstractConfiguration()
        {
          protected Object getEntryInternal(String strComponent, String strEntry, Class rClass, Object rData)
            throws ConfigurationException
          {
            if ("com.sun.jini.reggie.serverExporter".equals(strComponent + "." + strEntry))
              return new JrmpExporter();
            if ("com.sun.jini.reggie.taskManager".equals(strComponent + "." + strEntry))
              return rGateTaskManager;
            throw new NoSuchEntryException(strComponent + "." + strEntry);
          }
        },
        null
      );
      proxy= new RobletRegistrarProxy((ServiceRegistrar)getServiceProxy(),strName);
      // River's discovery answers with its private field 'proxy': that field gets ours, before
      // the first discovery request is answered.
      Field rField= TransientRegistrarImpl.class.getSuperclass().getDeclaredField("proxy");
      rField.setAccessible(true);
      rField.set(this,proxy);
      rGateTaskManager.open();
    }


    /**
     * Ends the lookup service.
     */
    public
      void destroy()
    {
      try
      {
        super.destroy();
      }
      catch (RemoteException rRemoteException)
      {
        // Thrown only by a remote call; this one is local.
        throw new IllegalStateException(rRemoteException);
      }
    }


    /**
     * Exports the lookup service over JRMP (River's Jeri exporter needs java.rmi.activation, which
     * Java 17 lacks).
     */
    private static
      class JrmpExporter
      implements Exporter
    {
        private Remote                      m_rRemote;

        public synchronized
          Remote export(Remote rRemote)
          throws java.rmi.server.ExportException
        {
          try
          {
            Remote rStub= UnicastRemoteObject.exportObject(rRemote,0);
            m_rRemote= rRemote;
            return rStub;
          }
          catch (java.rmi.server.ExportException rExportException)
          {
            throw rExportException;
          }
          catch (RemoteException rRemoteException)
          {
            throw new java.rmi.server.ExportException("export failed",rRemoteException);
          }
        }

        public synchronized
          boolean unexport(boolean bForce)
        {
          try
          {
            return UnicastRemoteObject.unexportObject(m_rRemote,bForce);
          }
          catch (NoSuchObjectException rNoSuchObjectException)
          {
            return true;
          }
        }
    }


    /**
     * River's task manager for the lookup service (same sizes as its default), which holds every
     * task (discovery requests first of all) until open().
     */
    private static
      class GateTaskManager
      extends TaskManager
    {
        private boolean                     m_bOpen;

        GateTaskManager()
        {
          super(50,15000,1.0f);
        }

        synchronized
          void open()
        {
          m_bOpen= true;
          notifyAll();
        }

        public synchronized
          void add(Task rTask)
        {
          while (!m_bOpen)
          {
            try
            {
              wait();
            }
            catch (InterruptedException rInterruptedException)
            {
              // The lookup service ends before it was opened: the task is dropped.
              Thread.currentThread().interrupt();
              return;
            }
          }
          super.add(rTask);
        }
    }
}
