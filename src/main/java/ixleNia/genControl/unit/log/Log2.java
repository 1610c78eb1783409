package ixleNia.genControl.unit.log;

import org.roblet.Unit;

/**
 * Unit that reads the server's log book: its size and entries from a key on.
 */
public interface Log2
    extends Unit
{
    public long       getSize    ();
    public LogEntry2[] getEntries (long lKey, int iNrOfEntries);
}
