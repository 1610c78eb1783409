package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

/**
 * Bytes for a slot's roblet (its input stream); waits until the server took them.
 */
class WritePacket extends Packet {
	private final Logger mf_rLogger;
	final int mf_iCount;
	private final int mf_iSlot;
	private final byte[] mf_abyte;
	private final int mf_iOffset;
	private final int mf_iLength;
	private boolean m_bAnswered;
	private Exception m_rException;

	WritePacket(Logger rLogger, int iCount, int iSlot, byte[] abyte, int iOffset, int iLength) {
		mf_rLogger = rLogger;
		mf_iCount = iCount;
		mf_iSlot = iSlot;
		mf_abyte = abyte;
		mf_iOffset = iOffset;
		mf_iLength = iLength;
	}

	synchronized void setResult() {
		m_bAnswered = true;
		notifyAll();
	}

	synchronized void setException(Exception rException) {
		m_rException = rException;
		m_bAnswered = true;
		notifyAll();
	}

	void fail(Exception rException) {
		setException(rException);
	}

	synchronized void getResult() throws InterruptedException, Exception {
		while (!m_bAnswered) {
			if (mf_rLogger.transport) {
				mf_rLogger.transport(this, "WAIT for result ...");
			}
			wait();
		}
		if (m_rException != null) {
			throw m_rException;
		}
	}

	void send(Tube rTube) throws IOException {
		if (mf_rLogger.transport) {
			mf_rLogger.transport(this, "WRITE " + this);
		}
		rTube.writePacketWrite(mf_iCount, mf_iSlot, mf_abyte, mf_iOffset, mf_iLength);
	}

	boolean isLike(Class<?> rClass, int iCount) {
		return (getClass() == rClass) && (mf_iCount == iCount);
	}

	public String toString() {
		return "WritePacket #" + mf_iCount + " @" + mf_iSlot + " (" + mf_iLength + " bytes): " + (m_bAnswered ? "answered" : "unanswered");
	}
}
