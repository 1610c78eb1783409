/*
 * Runs River's transient registrar in the test's JVM with a configuration that answers only the
 * serverExporter entry and throws NoSuchEntryException for all others. The exporter it hands out
 * exports the registrar through UnicastRemoteObject on any free port and keeps the exported object
 * so unexport can find it. registrar gives the tests of this package the proxy typed as
 * ServiceRegistrar.
 */
package ixleNia.genControl.client.util.jini;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;

import net.jini.config.AbstractConfiguration;
import net.jini.config.NoSuchEntryException;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.export.Exporter;

import com.sun.jini.reggie.TransientRegistrarImpl;

/**
 * River's lookup service in the test's JVM, exported over JRMP (Java 17 has no java.rmi.activation
 * for the default Jeri exporter).
 */
public class Lookup extends TransientRegistrarImpl {

    public Lookup() throws Exception {
        super(new AbstractConfiguration() {
            protected Object getEntryInternal(String strComponent, String strName, Class rType, Object rData) throws NoSuchEntryException {
                if (strName.equals("serverExporter"))
                    return new Exporter() {
                        private Remote m_rImpl;
                        public Remote export(Remote rImpl) throws ExportException {
                            // Kept so unexport can later unexport the same object.
                            m_rImpl = rImpl;
                            try {
                                // Port 0 lets RMI pick any free port.
                                return UnicastRemoteObject.exportObject(rImpl, 0);
                            } catch (RemoteException rE) {
                                throw new ExportException("export", rE);
                            }
                        }
                        public boolean unexport(boolean bForce) {
                            try {
                                return UnicastRemoteObject.unexportObject(m_rImpl, bForce);
                            } catch (NoSuchObjectException rE) {
                                // An object no longer exported counts as unexported, so unexport
                                // reports true.
                                return true;
                            }
                        }
                    };
                throw new NoSuchEntryException(strName);
            }
        }, null);
    }

    ServiceRegistrar registrar() throws Exception {
        return (ServiceRegistrar) getServiceProxy();
    }
}
