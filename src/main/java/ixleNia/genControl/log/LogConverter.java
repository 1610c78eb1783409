package ixleNia.genControl.log;

import ixleNia.genControl.unit.log.LogEntry2;

/**
 * Turns the log book's lines into the serializable LogEntry2 records that Log2 hands to roblets
 * and that the log file prints.
 */
public class LogConverter
{
  private final LogBook mf_rLogBook;

  public LogConverter (LogBook rLogBook)
  {
    mf_rLogBook = rLogBook;
  }

  public long getSize ()
  {
    return mf_rLogBook.getSize ();
  }

  /**
   * Up to iNrOfEntries entries from the one numbered lKey on.
   */
  public LogEntry2 [] getEntries2 (long lKey, int iNrOfEntries)
  {
    LogLine [] aLogLine = mf_rLogBook.getLines (lKey, iNrOfEntries);
    LogEntry2 [] aLogEntry2 = new LogEntry2 [aLogLine.length];
    for (int i = 0; i < aLogLine.length; i++)
      aLogEntry2 [i] = getEntry2 (aLogLine [i]);
    return aLogEntry2;
  }

  public LogEntry2 getEntry2 (LogLine rLogLine)
  {
    return new LogEntry2 (rLogLine.mf_lNumber, rLogLine.mf_rDate, rLogLine.mf_rThreadInfo2, rLogLine.mf_rRecord);
  }
}
