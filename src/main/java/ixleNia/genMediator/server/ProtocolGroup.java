package ixleNia.genMediator.server;

import com.sun.jini.thread.TaskManager;

import ixleNia.genMediator.Logger;

import java.rmi.RemoteException;

import net.jini.config.AbstractConfiguration;
import net.jini.config.ConfigurationException;
import net.jini.config.NoSuchEntryException;
import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.lease.LeaseRenewalManager;
import net.jini.lookup.entry.Name;

import org.roblet.directory.jini.core.RobletService;

/**
 * Registers one server name in the directory's lookup service (a {@code RobletService} item with a
 * {@code Name} entry) and keeps its lease renewed until {@code _ProtocolGroup()}. The registering
 * thread and the renewal threads live in this group; it is a daemon group, so it is destroyed once
 * they ended.
 */

public
  class ProtocolGroup
  extends ThreadGroup
{
    private final Logger                    mf_rLogger;
    private final String                    mf_strName;
    private final ServiceRegistrar          mf_rServiceRegistrar;
    private final TaskManager               mf_rTaskManager;
    private final LeaseRenewalManager       mf_rLeaseRenewalManager;
    private final Thread                    mf_rThread;
    private Lease                           m_rLease;


    public
      ProtocolGroup(ThreadGroup rThreadGroup, String strGroupName, int iMaxPriority, Logger rLogger, String strName, ServiceRegistrar rServiceRegistrar)
    {
      super(rThreadGroup,strGroupName);
      setDaemon(true);
      setMaxPriority(iMaxPriority);
      mf_rLogger= rLogger;
      mf_strName= strName;
      mf_rServiceRegistrar= rServiceRegistrar;
      // The renewal manager's threads are made by this TaskManager, in the group of the thread
      // that hands it the lease, and end with terminate().
      mf_rTaskManager= new TaskManager();
      try
      {
        mf_rLeaseRenewalManager= new LeaseRenewalManager(new AbstractConfiguration()
          {
            protected Object getEntryInternal(String strComponent, String strEntry, Class rClass, Object rData)
              throws ConfigurationException
            {
              if ("net.jini.lease.LeaseRenewalManager.taskManager".equals(strComponent + "." + strEntry))
                return mf_rTaskManager;
              throw new NoSuchEntryException(strComponent + "." + strEntry);
            }
          });
      }
      catch (ConfigurationException rConfigurationException)
      {
        throw new IllegalStateException(rConfigurationException);
      }
      mf_rThread= new Thread(this,strGroupName + "-register")
        {
          public void run()
          {
            register();
          }
        };
      mf_rThread.start();
    }


    private
      void register()
    {
      ServiceItem     rServiceItem;
      Lease           rLease;

      if (mf_rLogger.server)
        mf_rLogger.server(this,"Register '" + mf_strName + "'");
      rServiceItem= new ServiceItem(null,new RobletService(mf_strName),new Entry[]{new Name(mf_strName)});
      try
      {
        rLease= mf_rServiceRegistrar.register(rServiceItem,Lease.FOREVER).getLease();
      }
      catch (RemoteException rRemoteException)
      {
        if (mf_rLogger.server)
          mf_rLogger.server(this,rRemoteException);
        return;
      }
      // Read by _ProtocolGroup() after it joined this thread.
      m_rLease= rLease;
      mf_rLeaseRenewalManager.renewFor(rLease,Lease.FOREVER,null);
    }


    /**
     * Cancels the registration and ends the renewal threads.
     */
    public
      void _ProtocolGroup()
    {
      if (mf_rLogger.server)
        mf_rLogger.server(this,"_ProtocolGroup() '" + mf_strName + "'");
      try
      {
        mf_rThread.join();
      }
      catch (InterruptedException rInterruptedException)
      {
        if (mf_rLogger.server)
          mf_rLogger.server(this,rInterruptedException);
      }
      if (m_rLease != null)
      {
        try
        {
          mf_rLeaseRenewalManager.cancel(m_rLease);
        }
        catch (UnknownLeaseException rUnknownLeaseException)
        {
          if (mf_rLogger.server)
            mf_rLogger.server(this,rUnknownLeaseException);
        }
        catch (RemoteException rRemoteException)
        {
          if (mf_rLogger.server)
            mf_rLogger.server(this,rRemoteException);
        }
      }
      mf_rTaskManager.terminate();
      // The roblet's slot group waits for the threads of its subgroups before it is destroyed,
      // but it is not told when they end here: they are joined.
      Thread[] arThread= new Thread[activeCount() + 1];
      int      iThreads= enumerate(arThread);
      try
      {
        for (int i= 0; i < iThreads; i ++)
          arThread[i].join();
      }
      catch (InterruptedException rInterruptedException)
      {
        if (mf_rLogger.server)
          mf_rLogger.server(this,rInterruptedException);
      }
    }
}
