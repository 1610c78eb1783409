package ixleNia.genControl.client.util.jini;

import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceRegistrar;

/**
 * Starts Registrators and keeps the one service ID that every registrar must agree on.
 */
interface RegistratorDispatcher {

    void spanRegistrator(ServiceRegistrar rServiceRegistrar);

    /**
     * True when rServiceID is (or now becomes) the ID of our service.
     */
    boolean setServiceID(ServiceID rServiceID);

}
