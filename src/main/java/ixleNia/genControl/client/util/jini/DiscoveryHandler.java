/*
 * Joins Jini lookup discovery for every group and routes each registrar by type: roblet registrars
 * go to a RegistrarStore, all others get a Registrator built with the service item, the class
 * template and the occupant map. The service item, when present, starts without a ServiceID, and
 * setServiceID fixes the first ID offered. Discarded registrars are removed from the same holder
 * they were added to. The constructor must finish before any callback, and _DiscoveryHandler tears
 * everything down.
 */
package ixleNia.genControl.client.util.jini;

import ixleNia.genControl.base.jini.Log;
import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.util.jini.near.RegistrarStore;

import java.io.IOException;
import java.rmi.RemoteException;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.LookupDiscovery;
import net.jini.lookup.entry.Name;

import org.roblet.directory.jini.core.RobletRegistrar;

public class DiscoveryHandler implements DiscoveryListener, RegistratorDispatcher {

    private final ThreadGroup mf_rThreadGroup;
    private final int mf_iPriority;
    private final Log mf_rLog;
    private final DeletionListener mf_rDeletionListener;
    private final ServiceItem mf_rServiceItem;
    private final OccupantMap mf_rOccupantMap;
    private final LookupDiscovery mf_rLookupDiscovery;
    private RegistratorMap m_rRegistratorMap;
    private ServiceTemplate m_rServiceTemplate;
    private final RegistrarStore mf_rRegistrarStore;
    
    public DiscoveryHandler(ThreadGroup rThreadGroup,int iPriority,Log rLog,Object rService,OccupantFactory rOccupantFactory,Client rClient) throws IOException{        
        // Takes the template class from the service itself, so this overload and the next need a
        // non-null service; the remaining overloads accept a null service when a class is given.
        this(rThreadGroup,iPriority,rLog,rService,rService.getClass(),rOccupantFactory,null,null,rClient);
    }
    
    public DiscoveryHandler(ThreadGroup rThreadGroup,int iPriority,Log rLog,Object rService,OccupantFactory rOccupantFactory,String sServiceName,Client rClient) throws IOException{        
        this(rThreadGroup,iPriority,rLog,rService,rService.getClass(),rOccupantFactory,sServiceName,null,rClient);
    }
    
    public DiscoveryHandler(ThreadGroup rThreadGroup,int iPriority,Log rLog,Object rService,Class rServiceClass,OccupantFactory rOccupantFactory,Client rClient) throws IOException{
        this(rThreadGroup,iPriority,rLog,rService,rServiceClass,rOccupantFactory,null,null,rClient);
    }
    
    public DiscoveryHandler(ThreadGroup rThreadGroup,int iPriority,Log rLog,Object rService,Class rServiceClass,OccupantFactory rOccupantFactory,DeletionListener rDeletionListener,Client rClient) throws IOException{
        this(rThreadGroup,iPriority,rLog,rService,rServiceClass,rOccupantFactory,null,rDeletionListener,rClient);
    }            

    public DiscoveryHandler(ThreadGroup rThreadGroup,int iPriority,Log rLog,Object rService,Class rServiceClass,OccupantFactory rOccupantFactory,String sServiceName,DeletionListener rDeletionListener,Client rClient) throws IOException{
        // At least one role is needed: a service to publish, a class to look up, or both.
        if(rService == null && rServiceClass == null){
            throw new IllegalArgumentException("Must be server and/or client");
        }
        
        mf_rThreadGroup=rThreadGroup;
        mf_iPriority=iPriority;
        mf_rLog=rLog;
        mf_rDeletionListener=rDeletionListener;
        
        if(rService != null){
            if(this.mf_rLog.log)this.mf_rLog.log(this,"Our service is " + rService);
            // A name, when given, becomes the only attribute of the item; otherwise the item has
            // no attributes. The null ServiceID is filled in later by setServiceID.
            Entry[] rEntryS = sServiceName!=null?new Entry[]{new Name(sServiceName)}:null;
            mf_rServiceItem = new ServiceItem(null,rService,rEntryS);
        } else {
            mf_rServiceItem = null;
        }
        mf_rOccupantMap = new OccupantMap(mf_rServiceItem,mf_rLog,rOccupantFactory);        
        // Listens for lookup services in every group; results only reach this handler after the
        // listener is added below.
        mf_rLookupDiscovery = new LookupDiscovery(LookupDiscovery.ALL_GROUPS);
        m_rRegistratorMap = new RegistratorMap(mf_rLog);
        if(rServiceClass != null){
            if(this.mf_rLog.log)this.mf_rLog.log(this,"Service class is " + rServiceClass.getName());
            // Matches by type alone: no service ID and no attributes.
            m_rServiceTemplate = new ServiceTemplate(null,new Class[] {rServiceClass},null);
        } else {
            m_rServiceTemplate = null;
        }
        mf_rRegistrarStore = new RegistrarStore(mf_rLog,sServiceName,rClient);
        // Registered last so every field is set before a discovered callback can run on another
        // thread.
        mf_rLookupDiscovery.addDiscoveryListener(this);
    }
    
    public void _DiscoveryHandler() {
        // Listener removed first so no registrar arrives while the stores are torn down; discovery
        // is terminated before the occupants are ended.
        mf_rLookupDiscovery.removeDiscoveryListener(this);
        mf_rRegistrarStore._RegistrarStore();
        m_rRegistratorMap._RegistratorMap();
        mf_rLookupDiscovery.terminate();
        mf_rOccupantMap._OccupantMap();
    }
    
    public void discovered(DiscoveryEvent rDiscoveryEvent) {
        ServiceRegistrar[] rServiceRegistrarS = rDiscoveryEvent.getRegistrars();
        for(int i = 0; i < rServiceRegistrarS.length; i++){
            ServiceRegistrar rServiceRegistrar = rServiceRegistrarS[i];
            ServiceID rServiceID = rServiceRegistrar.getServiceID();
            if(mf_rLog.log)mf_rLog.log(this,"Discovered registrar " + rServiceID);
            // A registrar that is a RobletRegistrar goes only to the store and never gets a
            // Registrator.
            if (rServiceRegistrar instanceof RobletRegistrar) {
                mf_rRegistrarStore.add((RobletRegistrar)rServiceRegistrar);
            } else {
                spanRegistrator(rServiceRegistrar);    
            }
            
        }
    }
    
    public void discarded(DiscoveryEvent rDiscoveryEvent) {
        ServiceRegistrar[] rServiceRegistrarS = rDiscoveryEvent.getRegistrars();
        for(int i = 0; i < rServiceRegistrarS.length;i++){
            ServiceRegistrar rServiceRegistrar = rServiceRegistrarS[i];
            ServiceID rServiceID = rServiceRegistrar.getServiceID();
            if(mf_rLog.log)mf_rLog.log(this,"Discard registrar " + rServiceID);
            if (rServiceRegistrar instanceof RobletRegistrar) {
                mf_rRegistrarStore.remove((RobletRegistrar)rServiceRegistrar);
            } else {
                // Mirrors discovered: the registrar leaves whichever holder it was added to.
                m_rRegistratorMap.discard(rServiceRegistrar);
            }
        }
    }
    
    public void spanRegistrator(ServiceRegistrar rServiceRegistrar) {
        try{
            // The constructor does the work; the new Registrator is not kept here. On
            // RemoteException that registrar is logged and skipped, and the other registrars in
            // the same event are still handled.
            new Registrator(mf_rThreadGroup,mf_iPriority,mf_rLog,m_rRegistratorMap,mf_rServiceItem,m_rServiceTemplate,rServiceRegistrar,mf_rOccupantMap,this,mf_rLookupDiscovery,mf_rDeletionListener);
        } catch(RemoteException rE){
            if(mf_rLog.log)mf_rLog.log(this,"Error handling " + rServiceRegistrar + ": " + rE);
        }        
    }
    
    /**
     * The first call adopts rServiceID and returns true. Later calls return true only for an equal
     * ID. The lock makes concurrent callers agree on one ID. Without a service, mf_rServiceItem
     * is null and entering the lock throws NullPointerException.
     */
    public boolean setServiceID(ServiceID rServiceID){
        boolean bResult = false;
        
        synchronized(mf_rServiceItem){
            if(mf_rServiceItem.serviceID == null){
                mf_rServiceItem.serviceID = rServiceID;
                bResult = true;
            } else {
                bResult = mf_rServiceItem.serviceID.equals(rServiceID);
            }
        }
        
        return bResult;
    }
    
}
