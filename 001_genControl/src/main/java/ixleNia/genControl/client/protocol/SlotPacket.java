package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

/**
 * Asks the server for a slot; slot results carry no count, so any SlotPacket matches the first
 * answer.
 */
class SlotPacket extends Packet {
	private final Logger mf_rLogger;
	private boolean m_bAnswered;
	private int m_iSlot;
	private Exception m_rException;

	SlotPacket(Logger rLogger) {
		mf_rLogger = rLogger;
	}

	synchronized void setResult(int iSlot) {
		m_iSlot = iSlot;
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

	synchronized int getResult() throws InterruptedException, Exception {
		while (!m_bAnswered) {
			if (mf_rLogger.transport) {
				mf_rLogger.transport(this, "WAIT for slot ...");
			}
			wait();
		}
		if (m_rException != null) {
			throw m_rException;
		}
		return m_iSlot;
	}

	void send(Tube rTube) throws IOException {
		if (mf_rLogger.transport) {
			mf_rLogger.transport(this, "WRITE " + this);
		}
		rTube.writePacketSlot();
	}

	boolean isLike(Class<?> rClass, int iCount) {
		return getClass() == rClass;
	}

	public String toString() {
		return "SlotPacket: " + (m_bAnswered ? "@" + m_iSlot : "unanswered");
	}
}
