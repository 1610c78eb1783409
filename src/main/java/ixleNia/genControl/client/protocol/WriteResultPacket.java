/*
 * Answers one server write request that succeeded, with only the type byte and the count from the
 * server's WriteData. It goes out after the relay's write returned, which happens once readers
 * took every byte.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

/**
 * The server's bytes went into the slot's input stream.
 */
class WriteResultPacket extends Packet {
	private final Logger mf_rLogger;
	private final int mf_iCount;

	WriteResultPacket(Logger rLogger, int iCount) {
		mf_rLogger = rLogger;
		mf_iCount = iCount;
	}

	void send(Tube rTube) throws IOException {
		if (mf_rLogger.transport) {
			mf_rLogger.transport(this, "WRITE " + this);
		}
		rTube.writePacketWriteResult(mf_iCount);
	}

	public String toString() {
		return "WriteResultPacket for #" + mf_iCount;
	}
}
