/*
 * A request asking the server to call a method on an object a roblet offered, carrying the slot,
 * the class loader id and the call as bytes; once the server confirms it, Queues keeps it in the
 * confirmed list until Receiver matches the answer by count.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

/**
 * A call on an object a roblet offered; waits for the result or the exception.
 */
class InvokePacket extends RequestPacket {
	private final int mf_iSlot;
	final int mf_iClassLoader;
	private final byte[] mf_abyteInvoke;

	InvokePacket(Logger rLogger, int iCount, int iSlot, int iClassLoader, byte[] abyteInvoke) {
		super(rLogger, iCount);
		mf_iSlot = iSlot;
		mf_iClassLoader = iClassLoader;
		mf_abyteInvoke = abyteInvoke;
	}

	void send(Tube rTube) throws IOException {
		if (mf_rLogger.transport) {
			mf_rLogger.transport(this, "WRITE " + this);
		}
		// The count is written first so that the server's result or exception can carry it back,
		// which is what isLike compares.
		rTube.writePacketInvoke(mf_iCount, mf_iSlot, mf_iClassLoader, mf_abyteInvoke);
	}

	public String toString() {
		return "InvokePacket #" + mf_iCount + " @" + mf_iSlot + " ?" + mf_iClassLoader + ": " + (m_bAnswered ? "answered" : "unanswered");
	}
}
