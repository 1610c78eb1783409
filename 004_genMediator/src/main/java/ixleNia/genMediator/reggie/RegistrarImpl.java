package ixleNia.genMediator.reggie;

import com.sun.jini.reggie.RobletRegistrarProxy;
import com.sun.jini.reggie.TransientRegistrarImpl;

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
      super(
        // Every entry but the exporter takes River's default.
        new AbstractConfiguration()
        {
          protected Object getEntryInternal(String strComponent, String strEntry, Class rClass, Object rData)
            throws ConfigurationException
          {
            if ("serverExporter".equals(strEntry))
              return new JrmpExporter();
            throw new NoSuchEntryException(strComponent + "." + strEntry);
          }
        },
        null
      );
      proxy= new RobletRegistrarProxy((ServiceRegistrar)getServiceProxy(),strName);
      // River's discovery answers with its private field 'proxy': that field gets ours.
      Field rField= TransientRegistrarImpl.class.getSuperclass().getDeclaredField("proxy");
      rField.setAccessible(true);
      rField.set(this,proxy);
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
}
