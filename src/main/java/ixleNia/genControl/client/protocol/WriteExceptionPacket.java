/*
 * Answers one server write request that failed. It sends the count from the server's WriteData, so
 * the answer matches that request, followed by the exception as bytes, framed as type, count,
 * length and bytes.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

/**
 * Why the server's bytes could not go into the slot's input stream.
 */
class WriteExceptionPacket extends Packet {
	private final Logger mf_rLogger;
	private final int mf_iCount;
	private final byte[] mf_abyte;

	WriteExceptionPacket(Logger rLogger, int iCount, byte[] abyte) {
		mf_rLogger = rLogger;
		mf_iCount = iCount;
		mf_abyte = abyte;
	}

	void send(Tube rTube) throws IOException {
		if (mf_rLogger.transport) {
			mf_rLogger.transport(this, "WRITE " + this);
		}
		rTube.writePacketWriteException(mf_iCount, mf_abyte);
	}

	public String toString() {
		return "WriteExceptionPacket for #" + mf_iCount;
	}
}
