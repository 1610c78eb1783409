package ixleNia.genControl.log;

import ixleNia.genControl.unit.log.ThreadInfo2;

import java.io.Serializable;
import java.util.Date;

/**
 * One line of the log book: its number, when and in which thread it was logged, and the record.
 */
public class LogLine
{
  public final long          mf_lNumber;
  public final Date          mf_rDate;
  public final ThreadInfo2   mf_rThreadInfo2;
  public final Serializable  mf_rRecord;

  LogLine (long lNumber, Date rDate, Thread rThread, Serializable rRecord)
  {
    mf_lNumber = lNumber;
    mf_rDate = rDate;
    mf_rThreadInfo2 = new ThreadInfo2 (rThread.getName (),
                                       rThread.getClass ().getName (),
                                       rThread.getPriority (),
                                       rThread.getThreadGroup ().getName ());
    mf_rRecord = rRecord;
  }
}
