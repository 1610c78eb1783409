/*
 * Holds one connection's outgoing packets in four singly linked lists joined through Packet.next.
 * unsend waits for the sender, sending is the packet being written, send has been written but not
 * yet confirmed by the peer, and confirmed holds written requests whose answer is still due.
 * Worker and receiver threads add packets with append and confirm(). The sender thread drains
 * unsend in loopSend. The receiver's confirm(int) moves packets out of send as the peer
 * acknowledges them, and getWaitingPacket removes a request once its answer arrives. reconnect
 * rewinds sending and send back onto unsend, so unconfirmed packets go out again in order.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

class Queues {
  private final Logger logger;
  /**
   * Separate monitor, used only so confirm(int) can wait for send to fill without holding this
   * object's monitor, which the sender needs in finishSend.
   */
  private final Object lock = new Object();
  /**
   * Count of non-confirm packets written so far; reconnect lowers it by one for each packet it
   * puts back into unsend.
   */
  private int sendCount;
  /**
   * How many packets of send the peer has acknowledged. confirm(int) and reconnect advance it one
   * packet at a time.
   */
  private int confirmedCount;
  /**
   * Count of non-confirm packets read from the peer; each increment is announced back through a
   * ConfirmPacket.
   */
  private int receivedCount;
  private Packet unsend;
  private Packet sending;
  private Packet send;
  private Packet confirmed;

  Queues(Logger logger) {
    this.logger = logger;
    if (logger.transport && logger.queues) {
      logger.memorize(this);
    }
  }

  /**
   * Adds at the tail so packets go out in the order they were appended; walking from unsend costs
   * one step per waiting packet. notify wakes the sender if it is waiting in prepareSend, the only
   * wait on this monitor.
   */
  synchronized void append(Packet packet) {
    Packet predecessor;
    boolean log;

    log = logger.transport && logger.queues;
    if (log) {
      logger.queues(this, "Append packet to unsend queue: " + packet);
    }
    if (unsend == null) {
      unsend = packet;
    } else {
      predecessor = unsend;
      while (predecessor.next != null) {
        predecessor = predecessor.next;
      }
      predecessor.next = packet;
    }
    if (log) {
      log_queues();
    }
    if (log) {
      logger.queues(this, "NOTIFY sender");
    }
    notify();
  }

  synchronized void confirm() {
    int received;
    boolean log;

    log = logger.transport && logger.queues && logger.confirm;
    // Counted under the monitor, so the ConfirmPacket built next carries the newest total.
    receivedCount++;
    received = receivedCount;
    if (log) {
      logger.queues(this, "Insert confirm #" + received);
    }
    insertConfirm();
  }

  private synchronized void insertConfirm() {
    ConfirmPacket confirmPacket;
    int received;
    boolean log;

    log = logger.transport && logger.queues && logger.confirm;
    received = receivedCount;
    if (log) {
      logger.queues(this, "Insert confirm packet for #" + received);
    }
    confirmPacket = new ConfirmPacket(logger, received);
    // A confirm goes to the front of unsend, ahead of queued answers and requests. A ConfirmPacket
    // already at the head is replaced, because the newer count covers it. For example, head
    // confirm #4 followed by X becomes confirm #5 followed by X.
    if (unsend == null) {
      unsend = confirmPacket;
    } else if (unsend instanceof ConfirmPacket) {
      confirmPacket.next = unsend.next;
      unsend = confirmPacket;
    } else {
      confirmPacket.next = unsend;
      unsend = confirmPacket;
    }
    if (log) {
      log_queues();
    }
    if (log) {
      logger.queues(this, "NOTIFY sender");
    }
    notify();
  }

  /**
   * The receiver calls this with the peer's acknowledged total, and each outer pass confirms the
   * oldest packet in send. An empty send means the packet being acknowledged is still in sending,
   * so the method waits on lock until loopSend notifies after finishSend. For example, with
   * confirmedCount 2 and confirm 4 it runs two passes.
   */
  void confirm(int confirm) throws InterruptedException {
    boolean log;

    log = logger.transport && logger.queues && logger.confirm;
    while (confirm > confirmedCount) {
      synchronized (lock) {
        while (send == null) {
          if (log) {
            logger.queues(this, "WAIT for sender to finish sending the package to be confirmed");
          }
          try {
            lock.wait();
          } catch (InterruptedException ie) {
            if (log) {
              logger.memorize(ie);
            }
            throw ie;
          }
          if (log) {
            logger.queues(
                this, "... finished waiting for for sender to finish sending the package to be confirmed");
          }
        }
      }
      // confirmNext and the increment happen together under this monitor, so reconnect and
      // log_queues never see one without the other.
      synchronized (this) {
        confirmNext();
        confirmedCount++;
      }
    }
    if (log) {
      log_queues();
    }
  }

  /**
   * Expects send to be non-null; confirm(int) waits for that first. An answer packet is dropped
   * once acknowledged. Any other packet is a request still awaiting its answer, so it moves, with
   * next cleared, to the tail of confirmed, where getWaitingPacket looks for it.
   */
  private synchronized void confirmNext() {
    boolean log;
    Packet predecessor;

    log = logger.transport && logger.queues && logger.confirm;
    if (log) {
      logger.queues(this, "Confirm packet " + send);
    }
    if ((send instanceof SlotResultPacket)
        || (send instanceof RunResultPacket)
        || (send instanceof RunExceptionPacket)
        || (send instanceof ResourceResultPacket)
        || (send instanceof ResourceExceptionPacket)
        || (send instanceof WriteResultPacket)
        || (send instanceof WriteExceptionPacket)
        || (send instanceof InvokeResultPacket)
        || (send instanceof InvokeExceptionPacket)) {
      send = send.next;
    } else {
      if (confirmed == null) {
        confirmed = send;
        send = send.next;
        confirmed.next = null;
      } else {
        predecessor = confirmed;
        while (predecessor.next != null) {
          predecessor = predecessor.next;
        }
        predecessor.next = send;
        predecessor = send;
        send = send.next;
        predecessor.next = null;
      }
    }
  }

  /**
   * Endless loop of the sender thread, left only by an exception. The write in sending.send runs
   * outside this monitor, so append, confirm and getWaitingPacket are not held up by a slow Tube.
   */
  void loopSend(Tube tube) throws InterruptedException, IOException {
    boolean log;

    log = logger.transport && logger.queues;
    if (log) {
      log_queues();
    }
    while (true) {
      log = prepareSend(log);
      if (log) {
        logger.queues(this, "SEND packet: " + sending + " ...");
      }
      sending.send(tube);
      finishSend(log);
      synchronized (lock) {
        if (log && logger.confirm) {
          logger.queues(this, "NOTIFY possibly waiting receiver to confirm");
        }
        // Wakes a receiver blocked in confirm(int) now that send may have grown.
        lock.notify();
      }
      if (log) {
        log_queues();
      }
    }
  }

  /**
   * Blocks until unsend has a packet, then moves its head into sending with next cleared. After
   * each wait the log flag is recomputed, so a ConfirmPacket is logged only when logger.confirm is
   * on.
   */
  private synchronized boolean prepareSend(boolean log) throws InterruptedException {
    while (unsend == null) {
      if (log) {
        logger.queues(this, "WAIT unsend packages ...");
      }
      try {
        wait();
      } catch (InterruptedException ie) {
        if (log) {
          logger.memorize(ie);
        }
        throw ie;
      }
      log =
          logger.transport
              && logger.queues
              && (!(unsend instanceof ConfirmPacket) || logger.confirm);
      if (log) {
        logger.queues(this, "... finished waiting for unsend packages");
      }
    }
    sending = unsend;
    unsend = unsend.next;
    sending.next = null;
    if (log) {
      log_queues();
    }
    return log;
  }

  /**
   * A ConfirmPacket is neither counted in sendCount nor kept in send, matching Receiver, which
   * does not count incoming confirms. Every other written packet goes to the tail of send to await
   * acknowledgement.
   */
  private synchronized void finishSend(boolean log) {
    Packet predecessor;

    if (sending instanceof ConfirmPacket) {
      if (log) {
        logger.queues(this, "... Confirm packet successfully send");
      }
    } else {
      sendCount++;
      if (log) {
        logger.queues(this, "... Packet #" + sendCount + " successfully send");
      }
      if (send == null) {
        send = sending;
      } else {
        predecessor = send;
        while (predecessor.next != null) {
          predecessor = predecessor.next;
        }
        predecessor.next = sending;
      }
    }
    sending = null;
  }

  /**
   * Walks confirmed until isLike accepts the class and count, then unlinks and returns that
   * packet. predecessor stays null when the match is the head, so confirmed itself is advanced.
   */
  synchronized Packet getWaitingPacket(Class packetClass, int count) {
    boolean log;
    Packet result,
        predecessor;

    log = logger.transport && logger.queues;
    if (log) {
      logger.queues(this, "Retrieve waiting package");
    }
    result = confirmed;
    predecessor = null;
    while (!result.isLike(packetClass, count)) {
      predecessor = result;
      result = result.next;
    }
    if (predecessor == null) {
      confirmed = result.next;
    } else {
      predecessor.next = result.next;
    }
    if (log) {
      log_queues();
    }
    return result;
  }

  int getReceived() {
    return receivedCount;
  }

  /**
   * Rewinds the queues after a reconnect, given the peer's acknowledged total. Pending
   * ConfirmPackets in sending and at the head of unsend are discarded, and packets the peer
   * already acknowledged are confirmed as usual. Everything else that was written or being written
   * goes back in front of unsend.
   */
  synchronized void reconnect(int confirm) {
    boolean log;
    Packet predecessor,
        last;

    log = logger.transport && logger.queues;
    if (log) {
      log_queues();
    }
    if (log) {
      logger.queues(this, "Remove confirm packages");
    }
    if (sending instanceof ConfirmPacket) {
      sending = null;
    }
    if (unsend instanceof ConfirmPacket) {
      unsend = unsend.next;
    }
    if (log) {
      log_queues();
    }
    if (log) {
      logger.queues(this, "Confirm packages");
    }
    while (confirm > confirmedCount) {
      confirmNext();
      confirmedCount++;
    }
    if (log) {
      log_queues();
    }
    if (log) {
      logger.queues(this, "Shift unsend packages");
    }
    // sending goes back first; then each pass below moves the tail of send in front of it. For
    // example, send A→B, sending C and unsend D give C→D, then B→C→D, then A→B→C→D, and sendCount
    // drops by two.
    if (sending != null) {
      sending.next = unsend;
      unsend = sending;
      sending = null;
    }
    // move the last sent packet to the front of the unsend queue until none is left
    while (send != null) {
      last = send;
      predecessor = null;
      while (last.next != null) {
        predecessor = last;
        last = last.next;
      }
      if (predecessor == null) {
        send = null;
      } else {
        predecessor.next = null;
      }
      last.next = unsend;
      unsend = last;
      sendCount--;
    }
    if (log) {
      log_queues();
    }
  }

  /**
   * Dumps the four lists and the three counters. Every caller first checks that queue logging is
   * on.
   */
  private synchronized void log_queues() {
    Packet packet;

    logger.queues(this, "unsend:");
    packet = unsend;
    while (packet != null) {
      logger.queues(this, "\t" + packet);
      packet = packet.next;
    }
    logger.queues(this, "sending:");
    packet = sending;
    while (packet != null) {
      logger.queues(this, "\t" + packet);
      packet = packet.next;
    }
    logger.queues(this, "send:");
    packet = send;
    while (packet != null) {
      logger.queues(this, "\t" + packet);
      packet = packet.next;
    }
    logger.queues(this, "confirmed:");
    packet = confirmed;
    while (packet != null) {
      logger.queues(this, "\t" + packet);
      packet = packet.next;
    }
    logger.queues(
        this,
        "send at #" + sendCount + " - confirmed at #" + confirmedCount + " - received at #" + receivedCount);
  }
}
