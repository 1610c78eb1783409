/*
 * Tracks one occupant per discovered service, indexed both by service ID and by the service proxy
 * object, so an incoming item can be matched either way. add filters items: its own ID and IDs
 * already known are accepted without change, and a known proxy showing up under a new ID gets the
 * old ID's occupant killed and is answered with false. Otherwise add asks the factory for an
 * occupant and starts it, but it never writes the maps itself; entries appear only through put and
 * leave through remove. Every method that touches the maps synchronizes on this object.
 */
package ixleNia.genControl.client.util.jini;

import ixleNia.genControl.base.jini.Log;

import java.util.HashMap;
import java.util.Map;

import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;

public class OccupantMap implements OccupantManager {

    //////////////////////////////////////
    // Name mapping
    //////////////////////////////////////

    // CONSTRUCTION
    //////////////////////////////////////

    OccupantMap(ServiceItem ourItem, Log log, OccupantFactory occupantFactory) {

	// save
	this.ourItem = ourItem;
	this.log = log;
	this.occupantFactory = occupantFactory;

	// create
	occupantsById = new HashMap<ServiceID,Occupant>();
	// idsByService is keyed by the proxy object itself, so matching depends on the proxy's equals
	// and hashCode.
	idsByService = new HashMap<Object,ServiceID>();
    }

    // end of CONSTRUCTION
    //////////////////////////////////////

    // DESTRUCTION
    //////////////////////////////////////

    synchronized void _OccupantMap() {

	// destroy every occupant
	for (Occupant occupant : occupantsById.values())
	    occupant.destroy();
    }

    // end of DESTRUCTION
    //////////////////////////////////////

    // MANAGEMENT
    //////////////////////////////////////

    public synchronized boolean add(ServiceItem item) {

	ServiceID id = item.serviceID;

	// our own service?
	if (thisOne(id))
	    return true;

	if (existing(id))
	    return true;

	// The same proxy already recorded under a different ID is treated as suspicious.
	ServiceID otherId = existing(item.service);
	if (otherId != null) {
	    // same service known under another ID: kill the occupant of that ID
	    occupantsById.get(otherId).kill();
	    if (log.log)
		log.log(this, "Removed suspicious " + otherId);
	    // false tells the caller the item was rejected; the new ID gets no occupant in this call.
	    return false;
	}

	if (log.log)
	    log.log(this, "Found " + id);

	Occupant occupant = occupantFactory.createOccupant(item, this);
	// A null occupant from the factory just means nothing is started; add still returns true.
	if (occupant != null)
	    occupant.start();

	return true;
    }

    synchronized void put(ServiceItem item, Occupant occupant) {
	ServiceID id = item.serviceID;
	// put overwrites any earlier occupant for the same ID and any earlier ID for the same proxy.
	occupantsById.put(id, occupant);
	idsByService.put(item.service, id);
    }

    synchronized void remove(ServiceItem item) {
	// remove the occupant
	ServiceID id = item.serviceID;
	// remove clears both maps for the item's ID and proxy; it does not destroy the occupant.
	idsByService.remove(item.service);
	occupantsById.remove(id);
    }

    // end of MANAGEMENT
    //////////////////////////////////////

    // auxiliary operations
    //////////////////////////////////////

    private boolean thisOne(ServiceID id) {
	// Without an own item, no ID is ever treated as our own.
	if (ourItem == null)
	    return false;
	boolean is = ourItem.serviceID.equals(id);
	if (is && log.log)
	    log.log(this, id + " is our ID");
	return is;
    }

    private boolean existing(ServiceID id) {
	boolean is = occupantsById.get(id) != null;
	if (is && log.log)
	    log.log(this, id + " is known yet");
	return is;
    }

    private ServiceID existing(Object service) {
	ServiceID id = idsByService.get(service);
	if ((id != null) && log.log)
	    log.log(this, service + " is known as " + id);
	return id;
    }

    // end of auxiliary operations
    //////////////////////////////////////

    //////////////////////////////////////
    // end of Name mapping
    //////////////////////////////////////

    //////////////////////////////////////
    // Fields
    //////////////////////////////////////

    private final ServiceItem ourItem;
    private final Log log;
    private final OccupantFactory occupantFactory;
    private final Map<ServiceID,Occupant> occupantsById;
    private final Map<Object,ServiceID> idsByService;

    //////////////////////////////////////
    // end of Fields
    //////////////////////////////////////

}
