package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

/**
 * Asks the server for a slot; slot results carry no count, so every SlotPacket has count 0 and
 * the first one waiting takes the answer.
 */
class SlotPacket extends RequestPacket {
	SlotPacket(Logger rLogger) {
		super(rLogger, 0);
	}

	void send(Tube rTube) throws IOException {
		if (mf_rLogger.transport) {
			mf_rLogger.transport(this, "WRITE " + this);
		}
		rTube.writePacketSlot();
	}

	public String toString() {
		return "SlotPacket: " + (m_bAnswered ? "@" + m_rObject : "unanswered");
	}
}
