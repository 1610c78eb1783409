package ixleNia.genControl.log;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * The server's log in memory: lines numbered from 0 in the order they were added. Only the last
 * mfs_iCapacity lines are kept, the older ones are dropped.
 */
public class LogBook
{
  private static final int          mfs_iCapacity = 10000;

  private final ArrayDeque<LogLine> mf_rLines = new ArrayDeque<LogLine> ();
  private long                      m_lNext;

  public synchronized LogLine add (Date rDate, Thread rThread, Serializable rRecord)
  {
    LogLine rLogLine = new LogLine (m_lNext++, rDate, rThread, rRecord);
    mf_rLines.addLast (rLogLine);
    if (mf_rLines.size () > mfs_iCapacity)
      mf_rLines.removeFirst ();
    return rLogLine;
  }

  /**
   * The number the next line will get, which is how many lines were ever added.
   */
  public synchronized long getSize ()
  {
    return m_lNext;
  }

  /**
   * Up to iCount lines, from the line numbered lFirst on (or from the oldest kept, if that one was
   * dropped already).
   */
  public synchronized LogLine [] getLines (long lFirst, int iCount)
  {
    ArrayList<LogLine> rList = new ArrayList<LogLine> ();
    Iterator<LogLine> rIterator = mf_rLines.iterator ();
    while (rIterator.hasNext () && rList.size () < iCount)
    {
      LogLine rLogLine = rIterator.next ();
      if (rLogLine.mf_lNumber >= lFirst)
        rList.add (rLogLine);
    }
    return rList.toArray (new LogLine [rList.size ()]);
  }
}
