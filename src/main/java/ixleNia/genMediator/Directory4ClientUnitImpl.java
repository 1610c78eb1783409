/*
 * Gives one roblet read access to the shared name set and lets it block until that set changes.
 * Each thread blocked in waitChange is recorded, so that reset can interrupt all of them when the
 * roblet is done.
 */
package ixleNia.genMediator;

import java.util.HashSet;
import java.util.Set;

import org.roblet.directory.unit.Directory4ClientUnit;

public
  class Directory4ClientUnitImpl
  implements Directory4ClientUnit
{
    private final NameSet                   mf_rNameSet;
    /**
     * Threads currently blocked in waitChange. Every access locks on the set itself, because
     * waitChange and reset run on different threads.
     */
    private final HashSet<Thread>           mf_rHashSet_Thread;


    Directory4ClientUnitImpl(NameSet rNameSet)
    {
      mf_rNameSet= rNameSet;
      mf_rHashSet_Thread= new HashSet<Thread>();
    }

    void reset()
    {
      synchronized (mf_rHashSet_Thread)
      {
        for (Thread rThread: mf_rHashSet_Thread)
        {
          rThread.interrupt();
        }
      }
    }


  /* ****************************************************************
   * interface Directory4ClientUnit
   * **************************************************************** */

    public Set<String> getNames()
    {
      // getSet returns a new HashSet, so the caller can change the result without touching the
      // shared names.
      return mf_rNameSet.getSet();
    }


    public long waitChange(long lLastChange)
      throws InterruptedException
    {
      Thread      rThread;

      rThread= Thread.currentThread();
      synchronized (mf_rHashSet_Thread)
      {
        mf_rHashSet_Thread.add(rThread);
      }
      // This call is made outside the lock, so reset can take the lock and interrupt this thread
      // while it waits. NameSet's wait() then throws InterruptedException out of this method.
      lLastChange= mf_rNameSet.waitChange(lLastChange);
      synchronized (mf_rHashSet_Thread)
      {
        mf_rHashSet_Thread.remove(rThread);
      }
      return lLastChange;
    }

}
