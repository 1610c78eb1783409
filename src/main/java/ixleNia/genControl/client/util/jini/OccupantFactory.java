package ixleNia.genControl.client.util.jini;

import net.jini.core.lookup.ServiceItem;

/**
 * Makes the occupant for a newly found service item; the occupant puts itself into the map.
 */
public interface OccupantFactory {

    public Occupant createOccupant(ServiceItem rServiceItem, OccupantMap rOccupantMap);

}
