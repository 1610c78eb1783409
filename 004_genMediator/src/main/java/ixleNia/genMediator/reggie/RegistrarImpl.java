package ixleNia.genMediator.reggie;

import com.sun.jini.reggie.RobletRegistrarProxy;
import com.sun.jini.reggie.TransientRegistrarImpl;

import java.lang.reflect.Field;
import java.rmi.RemoteException;

import net.jini.config.ConfigurationProvider;
import net.jini.core.lookup.ServiceRegistrar;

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
        ConfigurationProvider.getInstance(new String[]{
          "-",
          "com.sun.jini.reggie.serverExporter=new net.jini.jrmp.JrmpExporter()"
        }),
        null
      );
      proxy= new RobletRegistrarProxy((ServiceRegistrar)getProxy(),strName);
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
}
