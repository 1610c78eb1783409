/*
 * Carries out one incoming write request on its own thread. It writes the received bytes to the
 * slot's input stream from InputStreamMap and then queues a WriteResultPacket with the same count.
 * If anything fails, it serializes the exception and queues a WriteExceptionPacket instead. If
 * even that serialization fails, the failure is only logged and no reply is queued for that count.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

class WriteThread extends Thread {

  private final Logger      logger;
  private final Queues        queues;
  private final int           count;
  private final int             slot;
  private final byte[]        bytes;
  private final InputStreamMap inputStreamMap;
  
  WriteThread(TransportContext     context,
              Queues               queues,
              Tube.WriteData        data, 
              InputStreamMap inputStreamMap) {
    // Thread name is the transport prefix plus the request count, for example
    // "server-transport#3-Write#7".
    super(context.mf_rThreadGroup, context.mf_strPrefix+"-Write#"+data.mf_iCount);
    this.logger = context.mf_rLogger;
    this.queues = queues;
    this.count = data.mf_iCount;
    this.slot = data.mf_iSlot;
    this.bytes = data.mf_abyte;
    this.inputStreamMap = inputStreamMap;
    if (this.logger.call) logger.memorize(this);
  }
  
  public void run() {
    if (logger.call) logger.call(this, "START");
    try {
      work();
    }finally {
      if (logger.call) logger.call(this, "END");      
    }
  }
  
  private void work() {
    try {
      if (logger.call) logger.call(this, "Write "+bytes.length+" byte(s) to slot @"+slot);
            
      // Any failure here, including a missing slot stream, falls into the catch below and becomes
      // an exception reply.
      inputStreamMap.getSlotInputStream(slot)
                    .write(bytes);
      
      // The reply reuses the request's count so the requesting side can match it to its
      // WritePacket.
      WriteResultPacket packet = new WriteResultPacket(logger, count);
      if (logger.call) logger.call(this, "Append "+packet);
      queues.append(packet);
    }catch(Exception e) {
      if (logger.call) logger.memorize(e);      
      if (logger.call) logger.call(this, e);
      try {
        byte[] exceptionBytes;
        try {
          exceptionBytes = Convert.exception2bytes(e);
          if (logger.call) logger.memorize(exceptionBytes);          
        }catch(IOException ioe) {
          if (logger.call) logger.memorize(ioe);          
          throw ioe;
        }
        WriteExceptionPacket packet = new WriteExceptionPacket(logger, count, exceptionBytes);
        if (logger.call) logger.call(this, "Append "+packet);
        queues.append(packet);
      }catch(IOException ioe) {
        if (logger.call) logger.memorize(ioe);        
        if (logger.call) logger.call(this, ioe);
      }
    }
  }

}
