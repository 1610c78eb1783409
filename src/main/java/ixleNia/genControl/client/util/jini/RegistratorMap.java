package ixleNia.genControl.client.util.jini;

import ixleNia.genControl.base.jini.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.jini.core.lookup.ServiceRegistrar;

/**
 * Holds at most one registrator per lookup registrar. All access is synchronized on this map; a
 * registrator is destroyed outside that lock, since its own cleanup takes it.
 */
class RegistratorMap {

    //////////////////////////////////////
    // Registrator management
    //////////////////////////////////////

    // CONSTRUCTION
    //////////////////////////////////////

    RegistratorMap(Log log) {
	this.log = log;
    }

    private final Log log;

    // end of CONSTRUCTION
    //////////////////////////////////////

    // DESTRUCTION
    //////////////////////////////////////

    void _RegistratorMap() {

	// destroy every Jini registrator, the successor that one puts on losing its ID too
	for (Registrator registrator; (registrator = takeOne()) != null; )
	    registrator._Registrator();
    }

    private synchronized Registrator takeOne() {
	Iterator<Registrator> iterator = registrators.values().iterator();
	if (!iterator.hasNext())
	    return null;
	Registrator registrator = iterator.next();
	iterator.remove();
	return registrator;
    }

    // end of DESTRUCTION
    //////////////////////////////////////

    // data
    //////////////////////////////////////

    private final Map<ServiceRegistrar,Registrator> registrators = new HashMap<ServiceRegistrar,Registrator>();

    // end of data
    //////////////////////////////////////

    // management
    //////////////////////////////////////

    synchronized void put(ServiceRegistrar serviceRegistrar, Registrator registrator) {
	// Replaces any registrator already held for this registrar without stopping it.
	registrators.put(serviceRegistrar, registrator);
    }

    /**
     * Identity check, so a registrator that is ending does not remove a replacement already put
     * for the same registrar.
     */
    synchronized void remove(ServiceRegistrar serviceRegistrar, Registrator formerRegistrator) {
	Registrator registrator = registrators.get(serviceRegistrar);
	if (registrator != formerRegistrator)
	    return;
	registrators.remove(serviceRegistrar);
    }

    /**
     * Stops the registrator but leaves its entry in the map.
     */
    void discard(ServiceRegistrar serviceRegistrar) {
	Registrator registrator;
	synchronized (this) {
	    registrator = registrators.get(serviceRegistrar);
	}
	if (registrator != null)
	    registrator._Registrator();
    }

    // end of management
    //////////////////////////////////////

    //////////////////////////////////////
    // end of Registrator management
    //////////////////////////////////////
}
