/*
 * A one-array handoff from a writer thread to reader threads, all coordinated on this object's
 * monitor. write puts a whole array into m_abyte, wakes waiting readers, then blocks until that
 * array has been fully consumed. Readers block while the slot is empty, take bytes from m_iIndex
 * onward, and clear the slot with notifyAll when the last byte is taken; that releases the waiting
 * writer and any other writer queued for the slot. An interrupted wait is rethrown by write and
 * turned into IOException by the reads. With no data the reads wait, and neither of them returns
 * -1.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;
import java.io.InputStream;

class SlotInputStream extends InputStream
  {
    //
    // Attribute
    //
    private final Logger mf_rLogger;

    //
    // Fields
    //
    //@invariant + (m_abyte == null) OR (m_abyte.length > 0)
    //@invariant + (m_abyte == null) OR (m_iIndex < m_abyte.length)
    private byte[]  m_abyte;
    /**
     * Position of the next unread byte in m_abyte, reset to 0 by each write; a null m_abyte means
     * the slot is empty.
     */
    private int     m_iIndex;

    //@contructor
    SlotInputStream (Logger p_rLogger)
      {
        mf_rLogger = p_rLogger;

        if (mf_rLogger.stream) mf_rLogger.memorize(this);
      }

    //@+ write ()
    //@!throws InterruptedException
    synchronized void write (byte[] p_rby) throws InterruptedException
      {
        if (mf_rLogger.stream) mf_rLogger.stream(this, "write (...["+p_rby.length+"]) begin");

        try
          {
            // An empty array would break the invariant that a present array still has an unread
            // byte, and read() would then index past its end, so empty input returns without
            // waiting.
            if (p_rby.length == 0)
              {
                if (mf_rLogger.stream) mf_rLogger.stream(this, "Nothing to write");

                return;
              }

            // A loop rather than an if, because another waiting writer may take the freed slot
            // first, or wait may return without a notify.
            while (m_abyte != null)
              {
                if (mf_rLogger.stream) mf_rLogger.stream(this, "WAIT till existing data read ...");

                wait();

                if (mf_rLogger.stream) mf_rLogger.stream(this, "... waited till existing data read");
              }

            //@assert m_abyte == null
            m_abyte = p_rby;
            //@assert m_abyte == p_rby

            m_iIndex = 0;

            if (mf_rLogger.stream) mf_rLogger.stream(this, "NOTIFY all that new data is there");
            // Readers and writers share one monitor, so notify could wake only another blocked
            // writer, which would wait again while readers keep sleeping.
            notifyAll();

            // The test is by identity, not for null, so this writer ends even if its array was
            // drained and another writer's array went in before it woke. Example: A's array is
            // drained and the slot is nulled, writer B fills it, then A wakes, sees B's array,
            // which is not its own, and returns.
            while (m_abyte == p_rby)
              {
                if (mf_rLogger.stream) mf_rLogger.stream(this, "WAIT till own data read ...");

                //@assert*** m_abyte != null
                //@assert*** m_abyte == p_rby
                wait();

                if (mf_rLogger.stream) mf_rLogger.stream(this, "... waited till own data read");
              }
            //@assert m_abyte != p_rby
          }
        catch (InterruptedException e)
          {
            if (mf_rLogger.stream) mf_rLogger.memorize(e);
            
            // If the interrupt hits the second wait, the array stays in the slot and can still be
            // read after write has thrown.
            throw e;
          }
        finally
          {
            if (mf_rLogger.stream) mf_rLogger.stream(this, "write (...["+p_rby.length+"]) end");
          }
      }

    //@+ read ()
    //@!throws IOException
    public synchronized int read () throws IOException
      {
        if (mf_rLogger.stream) mf_rLogger.stream(this, "read () begin");
        try
          {
            try
              {
                while (m_abyte == null)
                  {
                    if (mf_rLogger.stream) mf_rLogger.stream(this, "WAIT till data available ...");
                    wait();
                    if (mf_rLogger.stream) mf_rLogger.stream(this, "... waited till data available");
                  }
                //@assert ((m_abyte != null) AND (m_iIndex < m_abyte.length))
                //@+((m_abyte != null) AND (m_iIndex < m_abyte.length))

                int n = ((int)m_abyte[m_iIndex++] & 0xFF);
                //@assert ((n & 0x0FFFFFF00) == 0)
                //@assert ((n & 0x0FF) == n)

                if (mf_rLogger.stream) mf_rLogger.stream(this, "read "+m_iIndex+". of "+m_abyte.length+" -> "+n);

                // Once the last byte is taken the slot is emptied. Example: with a 3-byte array
                // the third read() makes m_iIndex 3, which equals the length, so m_abyte is nulled
                // and waiting writers are woken.
                if (m_iIndex == m_abyte.length)
                  {
                    m_abyte = null;

                    if (mf_rLogger.stream) mf_rLogger.stream(this, "NOTIFY all that data is out");
                    notifyAll();
                  }

                // The & 0xFF mask maps a signed byte to the range 0..255, so a byte of -1 is
                // returned as 255 and never as -1.
                return n;
              }
            catch (InterruptedException e)
              {
                // InputStream.read declares only IOException, so an interrupted wait leaves as an
                // IOException with a fixed message.
                if (mf_rLogger.stream) mf_rLogger.memorize(e);

                if (mf_rLogger.stream) mf_rLogger.stream(this, e);

                String s = "IO operation interrupted";
                if (mf_rLogger.stream) mf_rLogger.memorize(s);

                IOException ioe = new IOException(s);
                if (mf_rLogger.stream) mf_rLogger.memorize(ioe);

                throw ioe;
              }
          }
        finally
          {
            if (mf_rLogger.stream) mf_rLogger.stream(this, "read () end");
          }
      }

    //@+ read (...,int,int)
    //@+(int)@return >= -1
    //@!throws IOException
    //@!throws ArrayIndexOutOfBoundsException()
    //@!throws NullPointerException()
    public synchronized int read (byte[] p_rby, int p_iOffset, int p_iLength) throws IOException
      {
        if (mf_rLogger.stream) mf_rLogger.stream(this, "read (...,"+p_iOffset+","+p_iLength+") begin");

        try
          {
            try
              {
                // A zero-length request returns 0 at once, even when no data has been written.
                if (p_iLength == 0)
                  {
                    if (mf_rLogger.stream) mf_rLogger.stream(this, "length is zero");

                    return 0;
                  }

                while (m_abyte == null)
                  {
                    if (mf_rLogger.stream) mf_rLogger.stream(this, "WAIT till data available ...");
                    wait();
                    if (mf_rLogger.stream) mf_rLogger.stream(this, "... waited till data available");
                  }

                //@assert ((m_abyte != null) AND (m_iIndex < m_abyte.length))
                //@+m_abyte[m_iIndex..] == p_rby[p_iOffset..(p_iOffset+iReadLength)]
                //@+(p_iOffset!=p_iOffset@pre) \impl (p_rby@field@pre[0..p_iOffset] == p_rby@field[0..p_iOffset])
                //@+(iReadLength!=iReadLength@pre) \impl (p_rby@field@pre[(p_iOffset+iReadLength)..] == p_rby@field[(p_iOffset+iReadLength)..])

                int iLengthLeft = (m_abyte.length - m_iIndex);
                // The copy never spans two writes: it takes the smaller of what is asked and what
                // remains in the current array. Example: a 10-byte array at index 4 with a request
                // for 8 gives 6 left, so 6 bytes are copied, m_iIndex becomes 10, the slot is
                // cleared and 6 is returned.
                int iReadLength = (iLengthLeft < p_iLength) ? iLengthLeft : p_iLength;
                //@assert iReadLength <= p_iLength## /\ iReadLength <= m_abyte.length - m_iIndex
                //@+iReadLength##@return == iReadLength

                if (mf_rLogger.stream) mf_rLogger.stream(this, "arraycopy (...,"+m_iIndex+",...,"+p_iOffset+","+iReadLength+") -> "+(m_iIndex+iReadLength));
                // A bad offset or length makes arraycopy throw before m_iIndex moves, so no bytes
                // are consumed.
                System.arraycopy(m_abyte, m_iIndex, p_rby, p_iOffset, iReadLength);

                m_iIndex += iReadLength;
                //@assert m_iIndex <= m_abyte.length

                if (m_iIndex == m_abyte.length)
                  {
                    m_abyte = null;

                    if (mf_rLogger.stream) mf_rLogger.stream(this, "NOTIFY all that data is out");
                    notifyAll();
                  }

                return iReadLength;
              }
            catch (InterruptedException e)
              {
                if (mf_rLogger.stream) mf_rLogger.memorize(e);

                if (mf_rLogger.stream) mf_rLogger.stream(this, e);

                String s = "IO operation interrupted";
                if (mf_rLogger.stream) mf_rLogger.memorize(s);

                IOException ioe = new IOException(s);
                if (mf_rLogger.stream) mf_rLogger.memorize(ioe);

                throw ioe;
              }
          }
        finally
          {
            if (mf_rLogger.stream) mf_rLogger.stream(this, "read (...,"+p_iOffset+","+p_iLength+") end");
          }
      }

    //@+ available ()
    //@!throws IOException
    public synchronized int available () throws IOException
      {
        //@+($RESULT >= 0)
        int n = ((m_abyte == null) ? 0 : (m_abyte.length - m_iIndex));
        //@assert ((m_abyte != null) ? ((m_abyte.length - m_iIndex) >= 0) : true)

        if (mf_rLogger.stream) mf_rLogger.stream(this, "available () -> "+n);

        // Only the bytes left in the array now held are counted, and 0 when the slot is empty;
        // arrays from writers still waiting are not included.
        return n;
      }
  }
