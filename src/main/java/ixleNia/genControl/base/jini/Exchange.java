/*
 * Publishes one service through Jini discovery: the constructor starts a DiscoveryHandler and
 * _Exchange shuts it down. A child thread group named "exchange" holds the handler's and the
 * readers' threads, and both get the same priority.
 */
package ixleNia.genControl.base.jini;

import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.util.jini.DiscoveryHandler;

import java.io.IOException;

public class Exchange {
    
    /**
     * Also read by Reader, so occupant threads run at the handler's priority.
     */
    public static final int mfs_iPriority = 6;  
    
    private final ThreadGroup mf_rThreadGroup;
    private final Log mf_rLog;
    private final DiscoveryHandler mf_rDiscoveryHandler;
    
    public Exchange(ThreadGroup rThreadGroup,Log rLog,Object rService,String sServiceName,Client rClient) throws IOException{
        mf_rThreadGroup=rThreadGroup;
        mf_rLog=rLog;        
        ThreadGroup rThreadGroup_Local = new ThreadGroup(mf_rThreadGroup,"exchange");
        mf_rDiscoveryHandler = new DiscoveryHandler(
                rThreadGroup_Local
                ,mfs_iPriority
                ,mf_rLog
                ,rService
                ,new ReaderFactory(rThreadGroup_Local,mf_rLog)
                ,sServiceName
                ,rClient
        );
    }
    
    public void _Exchange(){
        mf_rDiscoveryHandler._DiscoveryHandler();
    }

}
