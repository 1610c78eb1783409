/*
 * An InputStream for a slot whose reads, available and close all go to a WriteRelay, which holds
 * the bytes written for that slot. Each read method is synchronized, so only one caller at a time
 * waits in the relay.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;
import java.io.InputStream;

class SlotInputStream extends InputStream {
	private final Logger mf_rLogger;
	private final Transport mf_rTransport;
	final WriteRelay mf_rWriteRelay;

	SlotInputStream(Logger p_rLogger, Transport p_rTransport, WriteRelay p_rWriteRelay) {
		mf_rLogger=p_rLogger;
		mf_rTransport=p_rTransport;
		mf_rWriteRelay=p_rWriteRelay;
	}

	public void close() {
		mf_rWriteRelay.notifyInputStreamClosed();
	}

	/**
	 * Gives the relay the same notice close does, so a stream dropped without close still reaches
	 * the relay when it is collected.
	 */
	protected void finalize() {
		if (mf_rLogger.stream) { mf_rLogger.stream(this, "finalize () - begin"); }
		try {
			mf_rWriteRelay.notifyInputStreamClosed();
		} finally {
			if (mf_rLogger.stream) { mf_rLogger.stream(this, "finalize () - end"); }
		}
	}

	public synchronized int read() throws IOException {
		if (mf_rLogger.stream) { mf_rLogger.stream(this, "read () begin"); }
		try {
			return mf_rWriteRelay.read();
		} finally {
			if (mf_rLogger.stream) { mf_rLogger.stream(this, "read () end"); }
		}
	}

	public synchronized int read(byte[] p_abyteBuffer, int p_iOffset, int p_iLength) throws IOException {
		if (mf_rLogger.stream) { mf_rLogger.stream(this, "read (...," + p_iOffset + "," + p_iLength+") begin"); }
		try {
			return mf_rWriteRelay.read(p_abyteBuffer, p_iOffset, p_iLength);
		} finally {
			if (mf_rLogger.stream) { mf_rLogger.stream(this, "read (...," + p_iOffset + "," + p_iLength+") end"); }
		}
	}

	public synchronized int available() throws IOException {
		// The count comes straight from the relay and is only logged here.
		int iAvailable=mf_rWriteRelay.available();
		if (mf_rLogger.stream) { mf_rLogger.stream(this, "available () -> "+iAvailable); }
		return iAvailable;
	}
}
