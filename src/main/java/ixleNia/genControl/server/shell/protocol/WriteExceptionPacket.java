/*
 * Wraps the serialized exception for call number mf_iCount in a packet; send writes it through the
 * tube's write-exception method and brackets that with log lines when transport logging is on.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

class WriteExceptionPacket extends Packet {

  private final Logger      logger;
  public  final int             mf_iCount;
  public  final byte[]        mf_abyteException;

  WriteExceptionPacket(Logger   logger,
                       int        count,
                       byte[]   exceptionBytes) {
    this.logger = logger;
    this.mf_iCount = count;
    this.mf_abyteException = exceptionBytes;
    // The logger keeps the packet only when transport logging is on, the same flag that guards
    // send's messages.
    if (this.logger.transport) this.logger.memorize(this);
  }
  
  void send(Tube tube) throws IOException {
    if (logger.transport) logger.transport(this, "WRITE WriteExceptionPacket for #"+mf_iCount+" ...");
    tube.writePacketWriteException(mf_iCount, mf_abyteException);
    if (logger.transport) logger.transport(this, "... wrote WriteExceptionPacket for #"+mf_iCount);
  }
  
  public String toString() {
    return "WriteExceptionPacket for #"+mf_iCount;
  }
    
}
