/*
 * Copies a thread's name, class name, toString text, priority, daemon flag and liveness when
 * constructed, so the copy can be serialized and sent where the live Thread cannot. The values are
 * fixed at that moment and do not follow later changes to the thread.
 */
package ixleNia.genControl.unit.admin;

import java.io.Serializable;

/**
 * Serializable snapshot of one thread, linked to the snapshot of its group.
 */
public class ThreadInfo
  implements Serializable
{
  public final ThreadGroupInfo              mf_tiParent;

  public final String                       mf_strName;
  public final String                       mf_strType;
  public final String                       mf_strToString;
  public final int                          mf_iPriority;
  public final boolean                      mf_bIsDaemon;
  public final boolean                      mf_bIsAlive;

  public ThreadInfo (ThreadGroupInfo tiParent,
                     Thread          rThread)
  {
    mf_tiParent    = tiParent;

    mf_strName      = rThread.getName             ();
    // Runtime class name, so a Thread subclass, anonymous ones included, shows its own name rather
    // than java.lang.Thread.
    mf_strType      = rThread.getClass            ().getName ();
    mf_strToString  = rThread.toString            ();
    mf_iPriority    = rThread.getPriority         ();
    mf_bIsDaemon    = rThread.isDaemon            ();
    mf_bIsAlive     = rThread.isAlive             ();
  }
}
