/*
 * A packet that carries only a slot number: send writes it to the given Tube with
 * writePacketSlotResult, with transport logging around the write. toString names the slot, so log
 * lines show which slot the packet belongs to.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

class SlotResultPacket extends Packet
  {
    //
    // Attribute
    //
    private final Logger mf_rLogger;
    private final int    mf_iSlot;

    //@constructor
    SlotResultPacket (Logger p_rLogger, int p_iSlot)
      {
        mf_rLogger     = p_rLogger;
        mf_iSlot       = p_iSlot;

        if (mf_rLogger.transport) mf_rLogger.memorize(this);
      }

    //@+send (?Tube)
    //@!throws IOException
    void send (Tube p_rTube) throws IOException
      {
        if (mf_rLogger.transport) mf_rLogger.transport(this, "WRITE SlotResultPacket for @"+mf_iSlot+" ...");

        p_rTube.writePacketSlotResult(mf_iSlot);

        if (mf_rLogger.transport) mf_rLogger.transport(this, "... wrote SlotResultPacket for @"+mf_iSlot);
      }

    //@+toString
    //$override
    public String toString ()
      {
        return "SlotResultPacket for @"+mf_iSlot;
      }
  }
