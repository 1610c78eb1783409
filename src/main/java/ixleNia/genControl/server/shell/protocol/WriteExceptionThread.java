/*
 * Runs on its own thread to finish a pending WritePacket whose write failed on the other side. It
 * turns the received exception bytes back into an Exception and hands it to the packet, which
 * wakes whoever is blocked in getResult. If the conversion itself fails, that failure is handed
 * over instead.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

class WriteExceptionThread extends Thread {

  private final Logger      logger;
  private final byte[]        exceptionBytes;
  private final WritePacket   writePacket;
  
  WriteExceptionThread(TransportContext      context,
                       Tube.WriteExceptionData data, 
                       WritePacket           writePacket) {
    // The thread name combines the transport prefix and the packet count, for example
    // "server-transport#3-WriteException#7".
    super(context.mf_rThreadGroup, context.mf_strPrefix+"-WriteException#"+writePacket.mf_iCount);
    this.logger = context.mf_rLogger;
    this.exceptionBytes = data.mf_abyteException;
    this.writePacket = writePacket;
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
      if (logger.call) logger.call(this, "Convert bytes to exception - begin");
      Exception e;
      try {
        // Rebuilding the exception may need its class to be loadable here, which is why
        // ClassNotFoundException is caught next to IOException.
        e = Convert.bytes2exception(exceptionBytes);
        if (logger.call) logger.memorize(e);        
      }catch(IOException ioe) {
        if (logger.call) logger.memorize(ioe);        
        throw ioe;
      }catch(ClassNotFoundException cnfe) {
        if (logger.call) logger.memorize(cnfe);
        throw cnfe;
      }finally {
        if (logger.call) logger.call(this, "Convert bytes to exception - end");
      }
      writePacket.setException(e);
    }catch(Exception e) {
      if (logger.call) logger.memorize(e);      
      if (logger.call) logger.call(this, e);
      // The conversion failure takes the place of the remote exception, so the waiter in getResult
      // still wakes with an error instead of blocking.
      writePacket.setException(e);
    }
  }

}
