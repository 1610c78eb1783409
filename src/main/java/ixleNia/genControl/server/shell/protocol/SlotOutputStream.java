/*
 * The output end of a numbered slot. Each write goes straight to Transport.write with this
 * stream's fixed slot number, with no buffering, and blocks until the transport delivers the
 * packet's result. Every failure leaves as an IOException, so callers see only the OutputStream
 * contract.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;
import java.io.OutputStream;

class SlotOutputStream extends OutputStream
  {
    //
    // Attribute
    //
    private final Logger    mf_rLogger;
    private final Transport mf_rTransport;
    /**
     * The slot number attached to every write, fixed when the stream is built.
     */
    private final int       mf_iSlot;

    //@constructor
    SlotOutputStream (Logger p_rLogger, Transport p_rTransport, int p_iSlot)
      {
        mf_rLogger    = p_rLogger;
        mf_rTransport = p_rTransport;
        mf_iSlot      = p_iSlot;

        if (mf_rLogger.stream) mf_rLogger.memorize(this);
      }

    //@+ write (int)
    //@!throws IOException
    public void write (int p_i) throws IOException
      {
        if (mf_rLogger.stream) mf_rLogger.stream(this, "write ("+p_i+")");

        // The cast keeps the low 8 bits, so write(0x141) sends the single byte 0x41.
        write(new byte[] { (byte)p_i }, 0, 1);
      }

    //@+ write (...,int,int)
    //@!throws IOException
    public void write (byte[] p_rby, int p_iOffset, int p_iLength) throws IOException
      {
        if (mf_rLogger.stream) mf_rLogger.stream(this, "write (...,"+p_iOffset+","+p_iLength+") begin");
        if (mf_rLogger.stream) mf_rLogger.memorize(p_rby);

        try
          {
            // Blocks until the WritePacket queued by Transport has its result.
            mf_rTransport.write(mf_iSlot, p_rby, p_iOffset, p_iLength);
          }
        catch (InterruptedException e)
          {
            if (mf_rLogger.stream) mf_rLogger.memorize(e);

            if (mf_rLogger.stream) mf_rLogger.stream(this, e);

            String s = "IO operation interrupted";
            if (mf_rLogger.stream) mf_rLogger.memorize(s);

            IOException ioe = new IOException(s);
            if (mf_rLogger.stream) mf_rLogger.memorize(ioe);

            // OutputStream.write declares only IOException, so an interrupt is rethrown as one
            // with a fixed message.
            throw ioe;
          }
        catch (IOException e)
          {
            if (mf_rLogger.stream) mf_rLogger.memorize(e);

            if (mf_rLogger.stream) mf_rLogger.stream(this, e);

            // This must come before the catch of Exception so that I/O errors pass through
            // unchanged instead of being wrapped.
            throw e;
          }
        catch (Exception e)
          {
            if (mf_rLogger.stream) mf_rLogger.memorize(e);

            if (mf_rLogger.stream) mf_rLogger.stream(this, e);

            String s = "Caught exception:  "+e;
            if (mf_rLogger.stream) mf_rLogger.memorize(s);

            IOException ioe = new IOException(s);
            if (mf_rLogger.stream) mf_rLogger.memorize(ioe);

            // Any other failure is wrapped, and only its text is kept in the message.
            throw ioe;
          }
        finally
          {
            if (mf_rLogger.stream) mf_rLogger.stream(this, "write (...,"+p_iOffset+","+p_iLength+") end");
          }
      }
  }
