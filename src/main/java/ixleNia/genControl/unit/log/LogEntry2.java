/*
 * Holds one log record: a sequence number, a timestamp, a ThreadInfo2 for the thread, and a
 * payload wrapper. It prints as these four parts separated by " - ". Equality requires all four to
 * match.
 */
package ixleNia.genControl.unit.log;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEntry2
  implements Serializable
{
  public final    long          number;
  public final    Date          date;
  public final    ThreadInfo2   threadinfo2;
  public final    Serializable  wrapper;

  public LogEntry2 (long         number,
                    Date         date,
                    ThreadInfo2  threadinfo2,
                    Serializable wrapper)
  {
    this.number      = number;
    this.date        = date;
    this.threadinfo2 = threadinfo2;
    this.wrapper     = wrapper;
  }

  // --------------------------------------------------

  public String toString ()
  {
    // The formatter is shared by all entries, which several threads may print at once.
    String strDate;
    // The formatter is not safe for concurrent use, so format calls on it are serialized here.
    synchronized (mfs_rDateFormat)
    {
      strDate = mfs_rDateFormat.format (date);
    }
    return number + " - " + strDate + " - " + threadinfo2 + " - " + wrapper;
  }

  /**
   * The pattern prints milliseconds and the numeric time-zone offset after the date and time.
   */
  private static final DateFormat mfs_rDateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS Z");

  // --------------------------------------------------

  public boolean equals (Object o)
  {
    if (!(o instanceof LogEntry2))
    {
      return false;
    }

    LogEntry2 o1 = (LogEntry2)o;

    if (number != o1.number)
    {
      return false;
    }
    // Each field is compared with its own equals method.
    if (!date.equals (o1.date))
    {
      return false;
    }
    if (!threadinfo2.equals (o1.threadinfo2))
    {
      return false;
    }
    if (!wrapper.equals (o1.wrapper))
    {
      return false;
    }

    return true;
  }

  public int hashCode ()
  {
    // The cast keeps only the low 32 bits of the number, so 4294967301 (2^32 + 5) contributes 5.
    return (int)number + date.hashCode () + threadinfo2.hashCode () + wrapper.hashCode ();
  }
}
