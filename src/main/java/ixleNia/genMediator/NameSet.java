package ixleNia.genMediator;

import java.util.HashSet;
import java.util.Set;

/**
 * A name set plus a change counter that increments on every add and remove, even when the set
 * itself does not change. The counter never holds 0, the "don't wait" value of waitChange: it
 * starts at 1.
 */
class NameSet
{
    private final HashSet<String>  mf_rHashSet_String;
    private long                   m_lChange= 1;


    NameSet()
    {
      mf_rHashSet_String= new HashSet<String>();
    }


    synchronized
      long waitChange(long lLastChange)
      throws InterruptedException
    {
      // A caller passes 0 on its first call to get the current counter without blocking.
      if (lLastChange != m_lChange || lLastChange == 0)
      {
        return m_lChange;
      }
      wait();
      return m_lChange;
    }


    synchronized
      void add(String strName)
    {
      mf_rHashSet_String.add(strName);
      m_lChange ++;
      // 0 bleibt reserviert und bedeutet: nicht warten
      if (m_lChange == 0)
      {
        m_lChange ++;
      }
      notifyAll();
    }


    synchronized
      void remove(String strName)
    {
      mf_rHashSet_String.remove(strName);
      // Same rule as in add: skip 0 after the counter wraps past Long.MAX_VALUE.
      m_lChange ++;
      if (m_lChange == 0)
      {
        m_lChange ++;
      }
      notifyAll();
    }


    synchronized
      Set<String> getSet()
    {
      // Returns a copy, so callers can iterate without holding this lock.
      return new HashSet<String>(mf_rHashSet_String);
    }
}
