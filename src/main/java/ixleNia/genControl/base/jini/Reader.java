/*
 * Occupant that only logs the found service's ID, the service and its first attribute set; destroy
 * has nothing to release.
 */
package ixleNia.genControl.base.jini;

import ixleNia.genControl.client.util.jini.Occupant;
import ixleNia.genControl.client.util.jini.OccupantMap;

import net.jini.core.lookup.ServiceItem;

class Reader extends Occupant {
    
    private final Log mf_rLog;
    private final ServiceItem mf_rServiceItem;
    
    Reader(ThreadGroup rThreadGroup,Log rLog,ServiceItem rServiceItem,OccupantMap rOccupantMap){
        super(rThreadGroup,Exchange.mfs_iPriority,rLog,rServiceItem,rOccupantMap);
        mf_rLog=rLog;
        mf_rServiceItem=rServiceItem;
    }
    
    public void occupy(){
        if(this.mf_rLog.log){
            // The first attribute set is shown, or null when the array is null or empty, so a
            // missing array never throws here.
            mf_rLog.log(this,"ServiceID "+mf_rServiceItem.serviceID+" - "+mf_rServiceItem.service+" - "+(mf_rServiceItem.attributeSets==null?null:mf_rServiceItem.attributeSets.length==0?null:mf_rServiceItem.attributeSets[0]));
        }
    }
    
    public void destroy(){        
    }
}
