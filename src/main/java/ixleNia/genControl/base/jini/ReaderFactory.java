/*
 * Builds a Reader for each service item the occupant map reports, all sharing the factory's thread
 * group and log. The constructor is package-private, so only the jini package creates factories.
 */
package ixleNia.genControl.base.jini;

import ixleNia.genControl.client.util.jini.Occupant;
import ixleNia.genControl.client.util.jini.OccupantFactory;
import ixleNia.genControl.client.util.jini.OccupantMap;

import net.jini.core.lookup.ServiceItem;

public class ReaderFactory implements OccupantFactory {
    
    private final ThreadGroup mf_rThreadGroup;
    private final Log mf_rLog;
    
    ReaderFactory(ThreadGroup rThreadGroup,Log rLog){
        mf_rThreadGroup=rThreadGroup;
        mf_rLog=rLog;
    }
    
    public Occupant createOccupant(ServiceItem rServiceItem,OccupantMap rOccupantMap){
        return new Reader(mf_rThreadGroup,mf_rLog,rServiceItem,rOccupantMap);
    }

}
