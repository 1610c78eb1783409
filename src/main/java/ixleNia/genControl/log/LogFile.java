package ixleNia.genControl.log;

import ixleNia.genControl.client.server.ID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * The log as a text file, one entry a line, after a first line naming the server. An existing file
 * is appended to.
 */
public class LogFile
{
  private final LogConverter mf_rLogConverter;
  private final PrintWriter  mf_rPrintWriter;

  public LogFile (ID rID, LogConverter rLogConverter, File rFile) throws IOException
  {
    mf_rLogConverter = rLogConverter;
    mf_rPrintWriter = new PrintWriter (new OutputStreamWriter (new FileOutputStream (rFile, true), "UTF-8"));
    mf_rPrintWriter.println ("Server " + rID);
    check ();
  }

  public void write (LogLine rLogLine) throws IOException
  {
    mf_rPrintWriter.println (mf_rLogConverter.getEntry2 (rLogLine));
    check ();
  }

  private void check () throws IOException
  {
    // PrintWriter swallows its IOExceptions; checkError flushes and tells whether one happened.
    if (mf_rPrintWriter.checkError ())
      throw new IOException ("Log file could not be written");
  }
}
