package ixleNia.genControl.client.util.jini;

import net.jini.core.lookup.ServiceItem;

/**
 * Takes the items a Finder found. False marks an item as suspicious.
 */
interface OccupantManager {

    boolean add(ServiceItem rServiceItem);

}
