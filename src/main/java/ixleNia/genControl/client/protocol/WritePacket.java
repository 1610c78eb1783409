/*
 * Sends the client's bytes for a slot under its own write count. The caller blocks in getResult
 * until the answer for that count arrives.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

/**
 * Bytes for a slot's roblet (its input stream); waits until the server took them.
 */
class WritePacket extends RequestPacket {
	private final int mf_iSlot;
	private final byte[] mf_abyte;
	private final int mf_iOffset;
	private final int mf_iLength;

	WritePacket(Logger rLogger, int iCount, int iSlot, byte[] abyte, int iOffset, int iLength) {
		super(rLogger, iCount);
		mf_iSlot = iSlot;
		mf_abyte = abyte;
		mf_iOffset = iOffset;
		mf_iLength = iLength;
	}

	void send(Tube rTube) throws IOException {
		if (mf_rLogger.transport) {
			mf_rLogger.transport(this, "WRITE " + this);
		}
		// Only the slice of mf_iLength bytes starting at mf_iOffset goes out. The array is held by
		// reference, so changes made before sending are sent too.
		rTube.writePacketWrite(mf_iCount, mf_iSlot, mf_abyte, mf_iOffset, mf_iLength);
	}

	public String toString() {
		return "WritePacket #" + mf_iCount + " @" + mf_iSlot + " (" + mf_iLength + " bytes): " + (m_bAnswered ? "answered" : "unanswered");
	}
}
