package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

/**
 * A call on an object a roblet offered; waits for the result or the exception.
 */
class InvokePacket extends Packet {
	private final Logger mf_rLogger;
	final int mf_iCount;
	private final int mf_iSlot;
	final int mf_iClassLoader;
	private final byte[] mf_abyteInvoke;
	private boolean m_bAnswered;
	private Object m_rObject;
	private Exception m_rException;

	InvokePacket(Logger rLogger, int iCount, int iSlot, int iClassLoader, byte[] abyteInvoke) {
		mf_rLogger = rLogger;
		mf_iCount = iCount;
		mf_iSlot = iSlot;
		mf_iClassLoader = iClassLoader;
		mf_abyteInvoke = abyteInvoke;
	}

	synchronized void setResult(Object rObject) {
		m_rObject = rObject;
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

	synchronized Object getResult() throws InterruptedException, Exception {
		while (!m_bAnswered) {
			if (mf_rLogger.transport) {
				mf_rLogger.transport(this, "WAIT for result ...");
			}
			wait();
		}
		if (m_rException != null) {
			throw m_rException;
		}
		return m_rObject;
	}

	void send(Tube rTube) throws IOException {
		if (mf_rLogger.transport) {
			mf_rLogger.transport(this, "WRITE " + this);
		}
		rTube.writePacketInvoke(mf_iCount, mf_iSlot, mf_iClassLoader, mf_abyteInvoke);
	}

	boolean isLike(Class<?> rClass, int iCount) {
		return (getClass() == rClass) && (mf_iCount == iCount);
	}

	public String toString() {
		return "InvokePacket #" + mf_iCount + " @" + mf_iSlot + " ?" + mf_iClassLoader + ": " + (m_bAnswered ? "answered" : "unanswered");
	}
}
