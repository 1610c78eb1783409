package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * What the client writes for a slot's roblet: each write goes to the server as a write packet and
 * returns when the roblet's input stream took it.
 */
class SlotOutputStream extends OutputStream {
	private final Logger mf_rLogger;
	private final Transport mf_rTransport;
	private final int mf_iSlot;

	SlotOutputStream(Logger rLogger, Transport rTransport, int iSlot) {
		mf_rLogger = rLogger;
		mf_rTransport = rTransport;
		mf_iSlot = iSlot;
	}

	public void write(int i) throws IOException {
		write(new byte[] {(byte) i}, 0, 1);
	}

	public synchronized void write(byte[] abyte, int iOffset, int iLength) throws IOException {
		if (mf_rLogger.stream) {
			mf_rLogger.stream(this, "write (...," + iOffset + "," + iLength + ") @" + mf_iSlot);
		}
		try {
			mf_rTransport.write(mf_iSlot, abyte, iOffset, iLength);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
