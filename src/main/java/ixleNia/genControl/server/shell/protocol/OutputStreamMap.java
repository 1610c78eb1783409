/*
 * Keeps a table from slot numbers to SlotOutputStream objects, each built with the logger and
 * transport given here; both creating and looking up are synchronized on this map, so threads
 * share one consistent table.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.util.HashMap;

class OutputStreamMap {
  private final HashMap<Integer, SlotOutputStream> slotOutputStreams = new HashMap<>();
  private final Logger logger;
  private final Transport transport;

  OutputStreamMap(Logger logger, Transport transport) {
    this.logger = logger;
    this.transport = transport;
    if (logger.stream) {
      logger.memorize(slotOutputStreams);
    }
    if (logger.stream) {
      logger.memorize(this);
    }
  }

  synchronized SlotOutputStream createSlotOutputStream(int slot) {
    SlotOutputStream result;

    result = new SlotOutputStream(logger, transport, slot);
    Integer i = new Integer(slot);
    if (logger.stream) {
      logger.memorize(i);
    }
    // A second create for the same slot replaces the earlier entry, and only the new stream stays
    // reachable by lookup.
    slotOutputStreams.put(i, result);

    return result;
  }

  synchronized SlotOutputStream getSlotOutputStream(int slot) {
    Integer i = new Integer(slot);
    if (logger.stream) {
      logger.memorize(i);
    }
    // Returns null for a slot that has never been created.
    return slotOutputStreams.get(i);
  }
}
