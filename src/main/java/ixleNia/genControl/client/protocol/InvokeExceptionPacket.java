/*
 * Writes a count and a byte array to a Tube as one packet, logging the write first when transport
 * logging is on.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

/**
 * What a call on an object the client offered threw.
 */
class InvokeExceptionPacket extends Packet {
	private final Logger mf_rLogger;
	private final int mf_iCount;
	private final byte[] mf_abyte;

	InvokeExceptionPacket(Logger rLogger, int iCount, byte[] abyte) {
		mf_rLogger = rLogger;
		mf_iCount = iCount;
		mf_abyte = abyte;
	}

	void send(Tube rTube) throws IOException {
		if (mf_rLogger.transport) {
			mf_rLogger.transport(this, "WRITE " + this);
		}
		rTube.writePacketInvokeException(mf_iCount, mf_abyte);
	}

	/**
	 * Logged text shows only the count, for example "InvokeExceptionPacket for #3", never the
	 * bytes.
	 */
	public String toString() {
		return "InvokeExceptionPacket for #" + mf_iCount;
	}
}
