/*
 * Outgoing write request carrying a slot number and a byte range, identified by a count, that also
 * acts as the place where the sender waits for the answer. send writes the request through the
 * tube. A reply is later matched by isLike on class and count and delivered with setResult or
 * setException. getResult blocks on the packet's monitor until one of those has run, then returns
 * normally or rethrows the delivered exception.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

class WritePacket extends Packet {
  
  private final Logger      logger;
  final           int             mf_iCount;
  private final   int             slot;
  private final   byte[]          bytes;
  private final   int             offset;
  private final   int             length;
  /**
   * Set under this packet's monitor by setResult or setException and read by getResult. It is
   * never reset, so a packet answers once.
   */
  private boolean answered;
  private Exception exception;
      
  WritePacket(Logger   logger,
              int        count,
              int        slot,
              byte[]     bytes,
              int        offset,
              int        length) {
    this.logger = logger;
    this.mf_iCount = count;
    this.slot = slot;
    this.bytes = bytes;
    this.offset = offset;
    this.length = length;
    if (this.logger.transport) this.logger.memorize(this);
  }
  
  // ..........................................................................
  
  void setResult() {
    synchronized(this) {
      if (logger.transport) logger.transport(this, "Set result for WritePacket #"+mf_iCount+" (@"+slot+",...,"+offset+","+length+")");
      answered = true;
      if (logger.transport) logger.transport(this, "NOTIFY waiter for WritePacket #"+mf_iCount+" (@"+slot+",...,"+offset+","+length+")");
      // notify wakes only one thread waiting on this packet, which fits the single getResult
      // caller each packet expects.
      this.notify();
    }
  }
  
  // ..........................................................................
  
  void setException(Exception exception) {
    synchronized(this) {
      if (logger.transport) logger.transport(this, "Set exception for WritePacket #"+mf_iCount+" (@"+slot+",...,"+offset+","+length+")"+" to "+exception);
      this.exception = exception;
      // The exception is stored before answered is set, inside the same lock, so a waiter that
      // sees answered also sees the exception.
      answered = true;
      if (logger.transport) logger.transport(this, "NOTIFY waiter for WritePacket #"+mf_iCount+" (@"+slot+",...,"+offset+","+length+")");
      this.notify();
    }
  }

  // ..........................................................................
  
  void getResult() throws InterruptedException, Exception {
    synchronized(this) {
      // The loop re-checks answered after every wakeup. This covers spurious wakeups, and it also
      // covers the case where the answer arrived before getResult started waiting, in which case
      // wait is skipped.
      while (!answered) {
        if (logger.transport) logger.transport(this, "WAIT for WritePacket result or exception #"+mf_iCount+" (@"+slot+",...,"+offset+","+length+")"+" ...");
        try {
          this.wait();
        }catch(InterruptedException e) {
          if (logger.transport) logger.memorize(e);
          throw e;
        }
        if (logger.transport) logger.transport(this, "... finished waiting to WritePacket result or exception #"+mf_iCount+" (@"+slot+",...,"+offset+","+length+")");
      }
    }
    if (logger.transport) logger.transport(this, "WritePacket "+" #"+mf_iCount+" (@"+slot+",...,"+offset+","+length+")"+" results in "+(exception != null ? exception.toString() : "OK"));
    // A null exception means the write succeeded and the call simply returns.
    if (exception != null) throw exception;
  }

  // ..........................................................................

  void send(Tube tube) throws IOException {
    if (logger.transport) logger.transport(this, "WRITE WritePacket #"+mf_iCount+" (@"+slot+",...,"+offset+","+length+")"+" packet ...");
    tube.writePacketWrite(mf_iCount, slot, bytes, offset, length);
    if (logger.transport) logger.transport(this, "... wrote WritePacket #"+mf_iCount+" (@"+slot+",...,"+offset+","+length+")"+" packet");
  }
  
  // ..........................................................................

  boolean isLike(Class type, int count) {
    // The exact class is compared rather than instanceof, so a subclass instance with the same
    // count does not match.
    return getClass() == type && this.mf_iCount == count; 
  }
  
  // ..........................................................................
  
  public String toString() {
    return "WritePacket #"+mf_iCount+" (@"+slot+",...,"+offset+","+length+")"+": "+(answered ? "OK" : "unanswered");
  }

}
