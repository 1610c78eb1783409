/*
 * Runs one lookup against one registrar on a daemon thread and hands every match to the occupant
 * manager. If the manager turns down any match, the finder asks its dispatcher to start another
 * finder once and then ends.
 */
package ixleNia.genControl.client.util.jini;

import ixleNia.genControl.base.jini.Log;

import java.rmi.RemoteException;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceMatches;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;

class Finder extends Thread {

    private final Log mf_rLog;
    private final FinderDispatcher mf_rFinderDispatcher;
    private final ServiceRegistrar mf_rServiceRegistrar;
    private final ServiceTemplate mf_rServiceTemplate;
    private final OccupantManager mf_rOccupantManager;

    private static int ms_iCounter;

    static {
        ms_iCounter = 0;
    }

    Finder(ThreadGroup rThreadGroup, int iPriority, Log rLog, ServiceRegistrar rServiceRegistrar, ServiceTemplate rServiceTemplate, OccupantManager rOccupantManager, FinderDispatcher rFinderDispatcher){
        // Names carry a running count and the registrar's ID, so threads for the same registrar
        // stay apart.
        super(rThreadGroup,"Jini finder (" + (++ms_iCounter) + ") " + rServiceRegistrar.getServiceID());        
        setPriority(iPriority);
        // Daemon, so a pending lookup does not keep the JVM alive.
        setDaemon(true);
        mf_rLog = rLog;
        mf_rFinderDispatcher = rFinderDispatcher;
        mf_rServiceRegistrar = rServiceRegistrar;
        mf_rServiceTemplate = rServiceTemplate;
        mf_rOccupantManager = rOccupantManager;
    }

    public void run(){

        if(mf_rLog.log)mf_rLog.log(this,"begin");

        LookupLocator rLookupLocator; 

        try{
            rLookupLocator = mf_rServiceRegistrar.getLocator();
        } catch (RemoteException rE){
            if(mf_rLog.log)mf_rLog.log(this,"Error getting Lookup locator: " + rE);            
            // A registrar that cannot report its locator is dropped without a lookup.
            return;
        }

        if(mf_rLog.log)mf_rLog.log(this,rLookupLocator);

        ServiceMatches rServiceMatches;

        try{
            // At most 99 matches are asked for; a RemoteException ends the run without touching
            // the manager.
            rServiceMatches = mf_rServiceRegistrar.lookup(mf_rServiceTemplate,99);
         
        } catch(RemoteException rE){
            if(mf_rLog.log)mf_rLog.log(this,rE);
            return;
        }

        ServiceItem[] rServiceItemS = rServiceMatches.items;
        int iLen = rServiceItemS.length;

        if(mf_rLog.log)mf_rLog.log(this,iLen + " matches");

        boolean bIsSuspicious = false;

        for(int i = 0; i < iLen; i++){

            ServiceItem rServiceItem = rServiceItemS[i];

            if(!mf_rOccupantManager.add(rServiceItem)){
                bIsSuspicious = true;
            }

        }
        // One rerun per lookup however many adds failed: with three matches where the second and
        // third are refused, spanFinder is called once after all three are offered.
        if(bIsSuspicious){
            if(mf_rLog.log)mf_rLog.log(this,"One ServiceID was suspicious");
            mf_rFinderDispatcher.spanFinder();
        }
        
        if(mf_rLog.log)mf_rLog.log(this,"ended");

    }

}
