/*
 * Checks that LogEntry2.toString gives the same text when four threads call it at once as it gave
 * in a single thread. Each thread formats its own entry 2000 times and counts every mismatch or
 * RuntimeException in its own array slot. The main thread joins each thread before reading that
 * slot.
 */
package ixleNia.genControl.unit.log;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class LogEntry2Test
{
  /** Log entries of other times, printed by several threads at once, each show their own time. */
  @Test
  public void entriesPrintedAtOnceKeepTheirTimes () throws Exception
  {
    final LogEntry2 [] aEntry = new LogEntry2 [4];
    final String [] astrText = new String [aEntry.length];
    for (int i = 0; i < aEntry.length; i++)
    {
      // The entries are 100,000,000,000 ms apart, so each formatted time differs from the others.
      aEntry [i] = new LogEntry2 (i, new Date (i * 100000000000L), new ThreadInfo2 ("t", "T", 5, "g"), "x");
      astrText [i] = aEntry [i].toString ();
    }
    final int [] aiWrong = new int [aEntry.length];
    Thread [] aThread = new Thread [aEntry.length];
    for (int i = 0; i < aThread.length; i++)
    {
      final int iEntry = i;
      aThread [i] = new Thread ()
      {
        public void run ()
        {
          try
          {
            for (int j = 0; j < 2000; j++)
              if (!astrText [iEntry].equals (aEntry [iEntry].toString ()))
                aiWrong [iEntry]++;
          }
          catch (RuntimeException e)
          {
            aiWrong [iEntry]++;
          }
        }
      };
      aThread [i].start ();
    }
    for (int i = 0; i < aThread.length; i++)
    {
      aThread [i].join ();
      assertEquals (0, aiWrong [i]);
    }
  }
}
