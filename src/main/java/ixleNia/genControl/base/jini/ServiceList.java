/*
 * Tracks one Exchange per published object and ends each one when it is replaced, unpublished or
 * reset. All three paths hold the list's lock, so map changes and Exchange shutdowns do not
 * interleave.
 */
package ixleNia.genControl.base.jini;

import ixleNia.genControl.client.Client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServiceList {

    private final Log mf_rLog;
    private final ThreadGroup mf_rThreadGroup;
    private final Client mf_rClient;
    /**
     * Keyed by the published object through equals/hashCode. A second publish of an equal object
     * replaces the entry and ends the older Exchange.
     */
    private final Map<Object,Exchange> mf_rMap;
    
    public ServiceList(Log rLog, ThreadGroup rThreadGroup,Client rClient){
        mf_rLog=rLog;
        mf_rThreadGroup=rThreadGroup;
        mf_rClient=rClient;
        mf_rMap = new HashMap<Object,Exchange>();
    }
    /**
     * Ends every live Exchange; call it when the list is no longer needed.
     */
    public void _ServiceList(){
        reset();
    }
    public synchronized void publish(Object rService, String sName){
        if(mf_rLog.log)mf_rLog.log(this,"publish  "+rService);        
        Exchange rExchange;
        try {
            // Built before the map changes, so a failing Exchange leaves the map and any older
            // Exchange untouched and surfaces as an unchecked exception.
            rExchange=new Exchange(mf_rThreadGroup,mf_rLog,rService,sName,mf_rClient);            
        } catch (IOException rException) {            
            if(mf_rLog.log)mf_rLog.log(this,rException);
            throw new RuntimeException("Error publishing "+rService+" in Jini space",rException);
        }
        Exchange rExchange_Old=mf_rMap.put(rService, rExchange);
        if(rExchange_Old!=null)rExchange_Old._Exchange();
    }
    public synchronized void unpublish(Object rService){
        if(mf_rLog.log)mf_rLog.log(this,"unpublish  "+rService);
        // The object must be published at the time of the call; the Exchange removed from the map
        // is ended at once.
        mf_rMap.remove(rService)._Exchange();
    }
    private synchronized void reset(){
        Iterator<Map.Entry<Object,Exchange>> rIterator = mf_rMap.entrySet().iterator();        
        while(rIterator.hasNext()){
            Map.Entry<Object,Exchange> rEntry =rIterator.next();
            Object rKey=rEntry.getKey();
            Exchange rVal=rEntry.getValue();
            if(mf_rLog.log)mf_rLog.log(this,"reset-unpublish  "+rKey);
            rVal._Exchange();
        }
        // Cleared after the loop, so the map is empty only once every Exchange has been ended.
        mf_rMap.clear();    
    }
}
