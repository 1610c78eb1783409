/*
 * Checks the Logger against one LogBook and one LogConverter, both fresh for each test because
 * JUnit 4 makes a new instance per test method. The system properties set in a test pick what the
 * Logger turns on, and tearDown clears both of them so one test's option never reaches the next.
 * With no option only the settings line reaches the book; with the option the test checks the
 * flags, the captured terminal text, the file and the numbering of the book's entries.
 */
package ixleNia.genControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.log.LogBook;
import ixleNia.genControl.log.LogConverter;
import ixleNia.genControl.unit.log.LogEntry2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class LoggerTest
{
  private final LogBook      mf_rLogBook      = new LogBook ();
  private final LogConverter mf_rLogConverter = new LogConverter (mf_rLogBook);

  /**
   * Runs after each test, whether it passed or not, so a property set by the second test is gone
   * before any later test builds a Logger.
   */
  @After
  public void tearDown ()
  {
    System.clearProperty ("ixleNia.genControl.log");
    System.clearProperty ("ixleNia.genControl.log.file");
  }

  private Logger newLogger ()
  {
    // The Out's println drops every line, so whatever the Logger hands its memorizer leaves no
    // trace in the test's output.
    return new Logger (mf_rLogBook, mf_rLogConverter, new ID ("test-id"), new Memorizer.Out ()
      {
        public void println (Object object) {}
      });
  }

  @Test
  public void withoutTheOptionNoCategoryIsOnButTheLogBookStillGetsTheLines ()
  {
    Logger rLogger = newLogger ();
    assertFalse (rLogger.module || rLogger.terminal || rLogger.main);
    assertFalse (rLogger.listMemory ());
    // Asks for up to 10 entries from key 0; exactly one comes back, so the constructor wrote
    // nothing but its settings line.
    LogEntry2 [] aEntry = mf_rLogConverter.getEntries2 (0, 10);
    assertEquals (1, aEntry.length);
    assertTrue (aEntry [0].wrapper.toString ().endsWith ("Logging settings - none"));
  }

  @Test
  public void theOptionSetsTheCategoriesTheTerminalTheMemorizerAndTheFile () throws Exception
  {
    File rFile = File.createTempFile ("log", ".txt");
    rFile.deleteOnExit ();
    System.setProperty ("ixleNia.genControl.log", "terminal,long,module,memorize");
    System.setProperty ("ixleNia.genControl.log.file", rFile.getPath ());
    ByteArrayOutputStream rBytes = new ByteArrayOutputStream ();
    PrintStream rOut = System.out;
    // Terminal lines go to a byte buffer; the finally block puts the real System.out back even if
    // the constructor or module() throws.
    System.setOut (new PrintStream (rBytes, true));
    Logger rLogger;
    try
    {
      rLogger = newLogger ();
      rLogger.module (this, "hello");
    }
    finally
    {
      System.setOut (rOut);
    }
    assertTrue (rLogger.module && rLogger.terminal);
    assertFalse (rLogger.slots);
    assertTrue (rLogger.listMemory ());
    // Ends the Logger before the file is read back, so the file's text is read only after the
    // Logger is done with it.
    rLogger._Logger ();

    // long: the terminal lines start with the date
    assertTrue (rBytes.toString ().matches ("(?s)\\d{4}\\.\\d\\d\\.\\d\\d .*\\[module\\] .*hello.*"));
    // the file is opened after the constructor's own lines, so it holds the server's ID and hello
    String strFile = new String (Files.readAllBytes (rFile.toPath ()), "UTF-8");
    assertTrue (strFile.startsWith ("Server test-id"));
    assertTrue (strFile.contains ("hello"));
    assertFalse (strFile.contains ("Server has ID"));
    // the log book numbers its lines from 0; getEntries2 gives up to n of them from a key on
    LogEntry2 [] aEntry = mf_rLogConverter.getEntries2 (1, 2);
    assertEquals (2, aEntry.length);
    assertEquals (2, aEntry [1].number);
    // The module line carries the category and the caller's class name.
    assertTrue (Arrays.toString (mf_rLogConverter.getEntries2 (0, 100)).contains ("[module] ixleNia.genControl.LoggerTest"));
  }
}
