package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

/**
 * Hands what the roblet wrote to the readers of the slot's input stream: one array at a time, and
 * its writer waits until it was read. Once the input stream is closed, reads give the end of the
 * stream and writes fail.
 */
class WriteRelay {
	private final Logger mf_rLogger;
	private byte[] m_abyte;
	private int m_iIndex;
	private boolean m_bClosed;

	WriteRelay(Logger rLogger) {
		mf_rLogger = rLogger;
	}

	synchronized void write(byte[] abyte) throws IOException, InterruptedException {
		if (mf_rLogger.stream) {
			mf_rLogger.stream(this, "write (...[" + abyte.length + "])");
		}
		while ((m_abyte != null) && !m_bClosed) {
			wait();
		}
		if (m_bClosed) {
			throw new IOException("Input stream closed");
		}
		if (abyte.length == 0) {
			return;
		}
		m_abyte = abyte;
		m_iIndex = 0;
		notifyAll();
		while ((m_abyte == abyte) && !m_bClosed) {
			wait();
		}
		if (m_abyte == abyte) {
			throw new IOException("Input stream closed");
		}
	}

	private void waitForData() throws IOException {
		try {
			while ((m_abyte == null) && !m_bClosed) {
				wait();
			}
		} catch (InterruptedException e) {
			throw new IOException("IO operation interrupted", e);
		}
	}

	private void consumed() {
		if (m_iIndex == m_abyte.length) {
			m_abyte = null;
			notifyAll();
		}
	}

	synchronized int read() throws IOException {
		waitForData();
		if (m_abyte == null) {
			return -1;
		}
		int i = m_abyte[m_iIndex++] & 0xFF;
		consumed();
		return i;
	}

	synchronized int read(byte[] abyte, int iOffset, int iLength) throws IOException {
		if (iLength == 0) {
			return 0;
		}
		waitForData();
		if (m_abyte == null) {
			return -1;
		}
		int iCount = Math.min(iLength, m_abyte.length - m_iIndex);
		System.arraycopy(m_abyte, m_iIndex, abyte, iOffset, iCount);
		m_iIndex += iCount;
		consumed();
		return iCount;
	}

	synchronized int available() {
		return (m_abyte == null) ? 0 : m_abyte.length - m_iIndex;
	}

	synchronized void notifyInputStreamClosed() {
		if (mf_rLogger.stream) {
			mf_rLogger.stream(this, "notifyInputStreamClosed ()");
		}
		m_bClosed = true;
		notifyAll();
	}
}
