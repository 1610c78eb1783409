/*
 * Acknowledgement that the write numbered mf_iCount succeeded; WriteThread queues it after writing
 * the bytes, and send puts only that count on the tube.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

class WriteResultPacket extends Packet {

  private final Logger      logger;
  public  final int         mf_iCount;
 
  WriteResultPacket(Logger logger,
                    int      count) {
    this.logger = logger;
    this.mf_iCount = count;
    if (this.logger.transport) this.logger.memorize(this);
  }
  
  void send(Tube tube) throws IOException {
    if (logger.transport) logger.transport(this, "WRITE WriteResultPacket for #"+mf_iCount+" ...");
    tube.writePacketWriteResult(mf_iCount);
    if (logger.transport) logger.transport(this, "... wrote WriteResultPacket for #"+mf_iCount);
  }
  
  public String toString() {
    return "WriteResultPacket for #"+mf_iCount;
  }
    
}
