/*
 * Lets a roblet publish names. Each setName builds a ProtocolGroup from the caller's thread group,
 * the name, the logger and the registrar proxy, and keeps it in a list. When the roblet is done,
 * reset calls _ProtocolGroup() on every group created so far.
 */
package ixleNia.genMediator;

import ixleNia.genMediator.server.ProtocolGroup;

import java.util.LinkedList;

import net.jini.core.lookup.ServiceRegistrar;

import org.roblet.directory.unit.Directory4ServerUnit;

public
  class Directory4ServerUnitImpl
  implements Directory4ServerUnit
{
  private final Logger                      mf_rLogger;
  private final ServiceRegistrar            mf_rServiceRegistrar;
  /**
   * Groups created by setName. The list is guarded by its own lock because setName and reset can
   * run on different threads.
   */
  private final LinkedList<ProtocolGroup>   mf_rLinkedList_ProtocolGroup;


  Directory4ServerUnitImpl(Logger rLogger, ServiceRegistrar rServiceRegistrar)
  {
    mf_rLogger= rLogger;
    mf_rServiceRegistrar= rServiceRegistrar;
    mf_rLinkedList_ProtocolGroup= new LinkedList<ProtocolGroup>();
  }

  void reset()
  {
    synchronized (mf_rLinkedList_ProtocolGroup)
    {
      for (ProtocolGroup rProtocolGroup : mf_rLinkedList_ProtocolGroup)
      {
        rProtocolGroup._ProtocolGroup();
      }
    }
  }


/* ****************************************************************
 * interface Directory4ServerUnit
 * **************************************************************** */

  public void setName(String strName)
  {
    ProtocolGroup     rProtocolGroup;

    // The group joins the thread group of the roblet thread calling setName. The name is passed
    // both as the second and the fifth argument.
    rProtocolGroup=
      new ProtocolGroup(Thread.currentThread().getThreadGroup(),strName,Thread.NORM_PRIORITY,mf_rLogger,strName,mf_rServiceRegistrar);
    synchronized (mf_rLinkedList_ProtocolGroup)
    {
      mf_rLinkedList_ProtocolGroup.add(rProtocolGroup);
    }
  }

}
