/*
 * Writes one confirmation number to a Tube as a packet, logging the write first when confirm
 * logging is on.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

class ConfirmPacket extends Packet {
	private final Logger mf_rLogger;
	private final int mf_iConfirm;

	ConfirmPacket(Logger rLogger, int iConfirm) {
		mf_rLogger = rLogger;
		mf_iConfirm = iConfirm;
	}

	void send(Tube rTube) throws IOException {
		if (mf_rLogger.confirm) {
			mf_rLogger.confirm(this, "WRITE " + this);
		}
		rTube.writePacketConfirm(mf_iConfirm);
	}

	/**
	 * For example, a number of 7 logs "ConfirmPacket #7".
	 */
	public String toString() {
		return "ConfirmPacket #" + mf_iConfirm;
	}
}
