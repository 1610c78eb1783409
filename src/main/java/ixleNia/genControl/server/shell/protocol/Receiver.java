/*
 * Reads the peer's packets from one Tube on its own thread and dispatches them. A confirm tells
 * the Queues how many of this side's packets arrived. Every other packet is first counted and
 * acknowledged through queues.confirm(). A slot request is answered at once; other requests each
 * get a new worker thread. Answers to this side's requests are matched to the waiting packet in
 * Queues and completed. An unknown packet or a read failure ends the loop and is reported to the
 * Bond, while an interruption ends it quietly.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

class Receiver extends Thread {
  private final TransportContext transportContext;
  private final Logger logger;
  private final Queues queues;
  private final Tube tube;
  private final Bond bond;
  /**
   * Passed on to worker threads; InvokeThread and ResourceThread resolve a packet's class loader
   * index with it.
   */
  private final ClassLoaderMap classLoaderMap;
  private final InputStreamMap inputStreamMap;
  private final OutputStreamMap outputStreamMap;
  private final Transport transport;

  Receiver(
      TransportContext transportContext,
      Queues queues,
      Tube tube,
      int index,
      Bond bond,
      ClassLoaderMap classLoaderMap,
      InputStreamMap inputStreamMap,
      OutputStreamMap outputStreamMap,
      Transport transport) {
    // The thread name joins the prefix, index and socket address, so log lines from different
    // connections can be told apart.
    super(
        transportContext.mf_rThreadGroup,
        transportContext.mf_strPrefix
            + "-receiver#"
            + index
            + "("
            + tube.getSocketAddress()
            + ")");
    setPriority(transportContext.mf_iPriority);
    this.transportContext = transportContext;
    logger = transportContext.mf_rLogger;
    this.queues = queues;
    this.tube = tube;
    this.bond = bond;
    this.classLoaderMap = classLoaderMap;
    this.inputStreamMap = inputStreamMap;
    this.outputStreamMap = outputStreamMap;
    this.transport = transport;
    if (logger.transport) {
      logger.memorize(this);
    }
  }

  public void run() {
    if (logger.transport) {
      logger.transport(this, "START");
    }
    try {
      work();
    } finally {
      if (logger.transport) {
        logger.transport(this, "END");
      }
    }
  }

  private void work() {
    Tube.Data data;
    String s;

    try {
      data = null;
      while (true) {
        // The READ line is skipped when the previous packet was a confirm and confirm logging is
        // off, which keeps frequent confirms out of the log.
        if (logger.transport
            && ((data == null)
                || !(data instanceof Tube.ConfirmData)
                || (logger.transport && logger.confirm))) {
          logger.transport(this, "READ next packet ...");
        }
        data = tube.readPacket();
        if (logger.transport
            && (!(data instanceof Tube.ConfirmData) || (logger.transport && logger.confirm))) {
          logger.transport(this, "... read next packet " + data);
        }
        if (data instanceof Tube.ConfirmData) {
          // May block until the sender has finished writing the acknowledged packet; no further
          // packets are read during that wait.
          queues.confirm((((Tube.ConfirmData) data).mf_iConfirm));
        } else {
          // The acknowledgement is queued before dispatch. Because confirms go to the front of
          // unsend, it is sent ahead of any answer the handler queues.
          queues.confirm();
          if (data instanceof Tube.SlotData) {
            handleSlot((Tube.SlotData) data);
          } else if (data instanceof Tube.RunData) {
            handleRun((Tube.RunData) data);
          } else if ((data instanceof Tube.ResourceData) && (tube.mf_byteProtocol < 5)) {
            handleResource((Tube.ResourceData) data);
          } else if (data instanceof Tube.ResourceResultData) {
            handleResourceResult((Tube.ResourceResultData) data);
          } else if (data instanceof Tube.ResourceExceptionData) {
            handleResourceException((Tube.ResourceExceptionData) data);
          } else if (data instanceof Tube.WriteData) {
            handleWrite((Tube.WriteData) data);
          } else if (data instanceof Tube.WriteResultData) {
            handleWriteResult((Tube.WriteResultData) data);
          } else if (data instanceof Tube.WriteExceptionData) {
            handleWriteException((Tube.WriteExceptionData) data);
          } else if (data instanceof Tube.InvokeData) {
            handleInvoke((Tube.InvokeData) data);
          } else if (data instanceof Tube.InvokeResultData) {
            handleInvokeResult((Tube.InvokeResultData) data);
          } else if (data instanceof Tube.InvokeExceptionData) {
            handleInvokeException((Tube.InvokeExceptionData) data);
          } else {
            // Any other data ends the loop and is turned into an IOException below, so it takes
            // the same path as a read failure.
            break;
          }
        }
      }
      s = "Unexpected packet " + data;
      if (logger.transport) {
        logger.memorize(s);
      }
      IOException wrongData = new IOException(s);
      if (logger.transport) {
        logger.memorize(wrongData);
      }
      throw wrongData;
    } catch (IOException ioe) {
      if (logger.transport) {
        logger.transport(this, ioe);
      }
      // The Bond is told of every read failure and unexpected packet; the thread then ends.
      bond.handleIOException();
    } catch (InterruptedException ie) {
      if (logger.transport) {
        logger.transport(this, ie);
      }
    }
  }

  /**
   * Answered on this thread. The slots engine hands out a new slot number. Unless the protocol is
   * version 1, that slot's input and output stream entries are created before the SlotResultPacket
   * is queued.
   */
  private void handleSlot(Tube.SlotData data) {
    int slot;
    SlotResultPacket resultPacket;

    if (logger.call) {
      logger.call(this, "handleSlot (" + data + ")");
    }
    slot = transportContext.mf_rSlotsEngine.getSlot();
    if (tube.mf_byteProtocol != 1) {
      inputStreamMap.createSlotInputStream(slot);
      outputStreamMap.createSlotOutputStream(slot);
    }
    resultPacket = new SlotResultPacket(logger, slot);
    queues.append(resultPacket);
  }

  private void handleRun(Tube.RunData data) {
    if (logger.call) {
      logger.call(this, "handleRun (" + data + ")");
    }
    // The two flags passed are whether the protocol is at least 3 and whether it is at least 4.
    new RunThread(
            transportContext,
            queues,
            data,
            classLoaderMap,
            inputStreamMap,
            outputStreamMap,
            transport,
            tube.mf_byteProtocol >= 3,
            tube.mf_byteProtocol >= 4)
        .start();
  }

  private void handleResource(Tube.ResourceData data) {
    if (logger.call) {
      logger.call(this, "handleResource (" + data + ")");
    }
    new ResourceThread(transportContext, queues, data, classLoaderMap).start();
  }

  private void handleResourceResult(Tube.ResourceResultData data) {
    ResourcePacket packet;

    if (logger.call) {
      logger.call(this, "handleResourceResult (" + data + ")");
    }
    // The request is taken out of confirmed and completed right here; setResult only stores the
    // bytes and wakes the thread waiting in getResult.
    packet = (ResourcePacket) (queues.getWaitingPacket(ResourcePacket.class, data.mf_iCount));
    packet.setResult(data.mf_abyteResource);
  }

  private void handleResourceException(Tube.ResourceExceptionData data) {
    ResourcePacket packet;

    if (logger.call) {
      logger.call(this, "handleResourceException (" + data + ")");
    }
    packet = (ResourcePacket) (queues.getWaitingPacket(ResourcePacket.class, data.mf_iCount));
    // The exception case is handed to a new thread, so the read loop goes on at once.
    new ResourceExceptionThread(transportContext, data, packet).start();
  }

  private void handleWrite(Tube.WriteData data) {
    if (logger.call) {
      logger.call(this, "handleWrite (" + data + ")");
    }
    new WriteThread(transportContext, queues, data, inputStreamMap).start();
  }

  private void handleWriteResult(Tube.WriteResultData data) {
    WritePacket packet;

    if (logger.call) {
      logger.call(this, "handleWriteResult (" + data + ")");
    }
    // Completed inline, like resource results.
    packet = (WritePacket) (queues.getWaitingPacket(WritePacket.class, data.mf_iCount));
    packet.setResult();
  }

  private void handleWriteException(Tube.WriteExceptionData data) {
    WritePacket packet;

    if (logger.call) {
      logger.call(this, "handleWriteException (" + data + ")");
    }
    packet = (WritePacket) (queues.getWaitingPacket(WritePacket.class, data.mf_iCount));
    new WriteExceptionThread(transportContext, data, packet).start();
  }

  private void handleInvoke(Tube.InvokeData data) {
    if (logger.call) {
      logger.call(this, "handleInvoke (" + data + ")");
    }
    // Each invoke request runs on its own InvokeThread, so a slow method does not hold up reading.
    new InvokeThread(transportContext, queues, data, classLoaderMap, tube.mf_byteProtocol >= 4)
        .start();
  }

  private void handleInvokeResult(Tube.InvokeResultData data) throws IOException {
    InvokePacket packet;

    if (logger.call) {
      logger.call(this, "handleInvokeResult (" + data + ")");
    }
    // Both invoke answers are finished on new threads, which get the class loader map and whether
    // the protocol is at least 4.
    packet = (InvokePacket) (queues.getWaitingPacket(InvokePacket.class, data.mf_iCount));
    new InvokeResultThread(transportContext, classLoaderMap, data, packet, tube.mf_byteProtocol >= 4)
        .start();
  }

  private void handleInvokeException(Tube.InvokeExceptionData data) throws IOException {
    InvokePacket packet;

    if (logger.call) {
      logger.call(this, "handleInvokeException (" + data + ")");
    }
    packet = (InvokePacket) (queues.getWaitingPacket(InvokePacket.class, data.mf_iCount));
    new InvokeExceptionThread(transportContext, classLoaderMap, data, packet, tube.mf_byteProtocol >= 4)
        .start();
  }
}
