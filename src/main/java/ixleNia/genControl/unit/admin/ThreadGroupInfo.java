/*
 * Captures a thread group as a serializable tree. The constructor copies the group's name, class
 * name, string form, maximum priority and daemon and destroyed flags. It then builds one
 * ThreadInfo for each direct thread and one nested ThreadGroupInfo for each direct subgroup, which
 * repeats the same steps one level down. Each child receives this instance as its parent. The two
 * static enumerators fill static buffers that every instance shares, and they are synchronized on
 * the class so that concurrent snapshots cannot overwrite each other's results.
 */
package ixleNia.genControl.unit.admin;

import java.io.Serializable;

public class ThreadGroupInfo
  implements Serializable
{
  /**
   * Taken from the constructor argument; child nodes get the instance that built them.
   */
  public final ThreadGroupInfo              mf_tiParent;

  public final String                       mf_strName;
  public final String                       mf_strType;
  public final String                       mf_strToString;
  public final int                          mf_iMaxPriority;
  public final boolean                      mf_bIsDaemon;
  public final boolean                      mf_bIsDestroyed;

  public final ThreadInfo []                mf_aThreadInfo;
  public final ThreadGroupInfo []           mf_aThreadGroupInfo;


  public ThreadGroupInfo (ThreadGroupInfo tiParent,
                          ThreadGroup     rThreadGroup)
  {
    mf_tiParent    = tiParent;


    mf_strName      = rThreadGroup.getName             ();
    mf_strType      = rThreadGroup.getClass            ().getName ();
    mf_strToString  = rThreadGroup.toString            ();
    mf_iMaxPriority = rThreadGroup.getMaxPriority      ();
    mf_bIsDaemon    = rThreadGroup.isDaemon            ();
    mf_bIsDestroyed = rThreadGroup.isDestroyed         ();

    // These calls run after the scalar fields are set, because both pass this to child
    // constructors, which can then read the parent's values.
    mf_aThreadInfo       = enumerateThreadInfo      (rThreadGroup);
    mf_aThreadGroupInfo  = enumerateThreadGroupInfo (rThreadGroup);
  }


  private ThreadInfo [] enumerateThreadInfo (ThreadGroup rThreadGroup)
  {
    Thread   []   aThread     = enumerateThreads (rThreadGroup);
    int           iThreads    = aThread.length;
    ThreadInfo [] aThreadInfo = new ThreadInfo [iThreads];

    // Each result goes into the same index as its thread, so the order matches what the enumerator
    // returned, even though the loop counts down.
    for (int i = iThreads - 1;
         i >= 0;
       --i)
    {
      aThreadInfo [i] = new ThreadInfo (this, aThread[i]);
    }

    return aThreadInfo;
  }


  private ThreadGroupInfo [] enumerateThreadGroupInfo (ThreadGroup rParentThreadGroup)
  {
    ThreadGroup      [] aThreadGroup     = enumerateThreadGroups (rParentThreadGroup);
    int                 iThreadGroups    = aThreadGroup.length;
    ThreadGroupInfo [] aThreadGroupInfo = new ThreadGroupInfo [iThreadGroups];

    for (int i = iThreadGroups - 1;
         i >= 0;
       --i)
    {
      aThreadGroupInfo [i] = new ThreadGroupInfo (this, aThreadGroup[i]);
    }

    return aThreadGroupInfo;
  }


  // Uses a fixed-size shared buffer; entries beyond its size are dropped.

  private static synchronized Thread [] enumerateThreads (ThreadGroup rThreadGroup)
  {
    // The buffer is shared between calls, so it is cleared first; otherwise leftover references
    // from an earlier group would be counted as members of this one.
    for (int i = 0;
             i < ms_iMaxThreads;
           ++i)
    {
      ms_aThread [i] = null;
    }

    // Passing false lists only the group's own threads; threads in subgroups are reached through
    // the recursion over child groups.
    rThreadGroup.enumerate (ms_aThread, false);

    // Non-null slots are counted first so the result can be sized exactly; if enumerate fills 3
    // slots, the returned array has length 3.
    int iActualThreads = 0;

    for (int i = 0;
             i < ms_iMaxThreads;
           ++i)
    {
      if (ms_aThread [i] != null)
      {
        iActualThreads += 1;
      }
    }

    Thread [] aActualThread = new Thread [iActualThreads];
    int       iIndex        = 0;

    for (int i = 0;
             i < ms_iMaxThreads;
           ++i)
    {
      if (ms_aThread [i] != null)
      {
        aActualThread [iIndex++] = ms_aThread [i];
      }
    }

    return aActualThread;
  }


  /**
   * Shared by every instance; it is only touched inside the synchronized static method above.
   */
  private static int     ms_iMaxThreads = 100;
  private static Thread [] ms_aThread         = new Thread [ms_iMaxThreads];


  private static synchronized ThreadGroup [] enumerateThreadGroups (ThreadGroup rThreadGroup)
  {
    for (int i = 0;
             i < ms_iMaxThreadGroups;
           ++i)
    {
      ms_aThreadGroup [i] = null;
    }

    // Passing false returns direct subgroups only, and the constructor recursion descends one
    // level at a time.
    rThreadGroup.enumerate (ms_aThreadGroup, false);

    int iActualThreadGroups = 0;

    for (int i = 0;
             i < ms_iMaxThreadGroups;
           ++i)
    {
      if (ms_aThreadGroup [i] != null)
      {
        iActualThreadGroups += 1;
      }
    }

    ThreadGroup [] aActualThreadGroup = new ThreadGroup [iActualThreadGroups];
    int            iIndex             = 0;

    for (int i = 0;
             i < ms_iMaxThreadGroups;
           ++i)
    {
      if (ms_aThreadGroup [i] != null)
      {
        aActualThreadGroup [iIndex++] = ms_aThreadGroup [i];
      }
    }

    return aActualThreadGroup;
  }


  private static int         ms_iMaxThreadGroups = 100;
  private static ThreadGroup [] ms_aThreadGroup        = new ThreadGroup [ms_iMaxThreadGroups];
}
