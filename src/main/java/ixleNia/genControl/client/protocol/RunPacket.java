/*
 * A request to run a roblet's bytes in a server slot under a client class loader id. After the
 * server confirms it, Queues keeps it in confirmed until Receiver matches a run result or
 * exception by count.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

/**
 * A roblet to run in a slot; waits for the result or the exception.
 */
class RunPacket extends RequestPacket {
	private final int mf_iSlot;
	final int mf_iClassLoader;
	private final byte[] mf_abyteRoblet;

	RunPacket(Logger rLogger, int iCount, int iSlot, int iClassLoader, byte[] abyteRoblet) {
		super(rLogger, iCount);
		mf_iSlot = iSlot;
		mf_iClassLoader = iClassLoader;
		mf_abyteRoblet = abyteRoblet;
	}

	void send(Tube rTube) throws IOException {
		if (mf_rLogger.transport) {
			mf_rLogger.transport(this, "WRITE " + this);
		}
		rTube.writePacketRun(mf_iCount, mf_iSlot, mf_iClassLoader, mf_abyteRoblet);
	}

	public String toString() {
		// The answered flag shows whether a result or exception has arrived.
		return "RunPacket #" + mf_iCount + " @" + mf_iSlot + " ?" + mf_iClassLoader + ": " + (m_bAnswered ? "answered" : "unanswered");
	}
}
