package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

/**
 * A request that waits for its answer, matched by kind and count: the result, or the exception
 * the server sent or the loss of the server brings.
 */
abstract class RequestPacket extends Packet {
	final Logger mf_rLogger;
	final int mf_iCount;
	boolean m_bAnswered;
	Object m_rObject;
	private Exception m_rException;

	RequestPacket(Logger rLogger, int iCount) {
		mf_rLogger = rLogger;
		mf_iCount = iCount;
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

	boolean isLike(Class<?> rClass, int iCount) {
		return (getClass() == rClass) && (mf_iCount == iCount);
	}
}
