/*
 * Decodes serialized exception bytes on a separate thread and hands the result to a
 * ResourcePacket. The thread joins the context's thread group and is named from the context prefix
 * plus the packet count. run() wraps work() so the END trace is written even if an unchecked
 * exception escapes. work() passes the packet either the decoded exception or, if decoding fails,
 * the failure itself, so the packet gets an exception in both cases.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

class ResourceExceptionThread extends Thread {
  private final Logger logger;
  private final byte[] exceptionBytes;
  private final ResourcePacket resourcePacket;

  ResourceExceptionThread(
      TransportContext transportContext,
      Tube.ResourceExceptionData data,
      ResourcePacket resourcePacket) {
    super(transportContext.mf_rThreadGroup, transportContext.mf_strPrefix + "-ResourceException#" + resourcePacket.mf_iCount);
    logger = transportContext.mf_rLogger;
    this.exceptionBytes = data.mf_abyteException;
    this.resourcePacket = resourcePacket;
    if (logger.call) {
      logger.memorize(this);
    }
  }

  public void run() {
    if (logger.call) {
      logger.call(this, "START");
    }
    try {
      work();
    } finally {
      if (logger.call) {
        logger.call(this, "END");
      }
    }
  }

  private void work() {
    Exception result;

    try {
      if (logger.call) {
        logger.call(this, "Convert bytes to exception - begin");
      }
      try {
        result = Convert.bytes2exception(exceptionBytes);
        if (logger.call) {
          logger.memorize(result);
        }
      } catch (IOException ioe) {
        if (logger.call) {
          logger.memorize(ioe);
        }
        // Rethrown only so the outer catch hands this failure to the packet in place of the
        // decoded exception.
        throw ioe;
      } catch (ClassNotFoundException cnfe) {
        if (logger.call) {
          logger.memorize(cnfe);
        }
        throw cnfe;
      } finally {
        if (logger.call) {
          logger.call(this, "Convert bytes to exception - end");
        }
      }
      resourcePacket.setException(result);
    } catch (Exception e) {
      if (logger.call) {
        logger.memorize(e);
      }
      if (logger.call) {
        logger.call(this, e);
      }
      resourcePacket.setException(e);
    }
  }
}
