/*
 * A daemon thread per found service: it registers itself in the occupant map under its service
 * item at construction, runs the subclass's occupy once, and kill calls destroy and drops the map
 * entry.
 */
package ixleNia.genControl.client.util.jini;

import ixleNia.genControl.base.jini.Log;

import net.jini.core.lookup.ServiceItem;

public abstract class Occupant extends Thread{

    private final Log mf_rLog;
    private final ServiceItem mf_rServiceItem;
    private final OccupantMap mf_rOccupantMap;
    private static int ms_iCounter;
    
    static{
        ms_iCounter = 0;
    }
    
    public Occupant(ThreadGroup rThreadGroup,int iPriority,Log rLog,ServiceItem rServiceItem,OccupantMap rOccupantMap){
        super(rThreadGroup,"Jini occupant (" + (++ms_iCounter) + ") " + rServiceItem.serviceID);
        setPriority(iPriority);
        setDaemon(true);
        mf_rLog = rLog;
        mf_rServiceItem = rServiceItem;
        mf_rOccupantMap = rOccupantMap;
        // Entered before the thread starts, so the map holds it even if start is never called.
        mf_rOccupantMap.put(mf_rServiceItem,this);
    }
    
    void kill(){
        destroy();
        mf_rOccupantMap.remove(mf_rServiceItem);
    }
    
    public abstract void destroy();
    
    public void run(){
        if(mf_rLog.log)mf_rLog.log(this,"begin");
        occupy();
        if(mf_rLog.log)mf_rLog.log(this,"end");
    }
    
    protected abstract void occupy();
    
}
