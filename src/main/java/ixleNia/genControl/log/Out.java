package ixleNia.genControl.log;

import java.io.PrintStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The terminal output of the log: time, thread and record on one line, then the stack trace of a
 * throwable if there is one.
 */
public class Out
{
  private final SimpleDateFormat mf_rSimpleDateFormat;
  private final PrintStream      mf_rPrintStream = System.out;

  public Out (SimpleDateFormat rSimpleDateFormat)
  {
    mf_rSimpleDateFormat = rSimpleDateFormat;
  }

  public synchronized void out (Date rDate, Thread rThread, Serializable rRecord, Throwable rThrowable)
  {
    if (rRecord != null)
      mf_rPrintStream.println (mf_rSimpleDateFormat.format (rDate) + " [" + rThread.getName () + "] " + rRecord);
    if (rThrowable != null)
      rThrowable.printStackTrace (mf_rPrintStream);
    mf_rPrintStream.flush ();
  }
}
