/*
 * Handles one server write request on its own daemon thread. It finds the slot's WriteRelay and
 * hands it the bytes, a call that blocks until readers took all of them. Then it appends a result
 * or exception packet with the request's count to the queues.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.server.Convert;
import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

/**
 * Puts what a roblet wrote into its slot's input stream on the client, and answers when it was
 * read, or with the exception when the stream is gone.
 */
class WriteThread extends Thread {
	private final Logger mf_rLogger;
	private final Queues mf_rQueues;
	private final int mf_iCount;
	private final int mf_iSlot;
	private final byte[] mf_abyte;
	private final InputStreamMap mf_rInputStreamMap;

	WriteThread(TransportContext rTransportContext, Queues rQueues, Tube.WriteData rWriteData, InputStreamMap rInputStreamMap) {
		// The thread name carries the request's count.
		super(rTransportContext.mf_rThreadGroup, rTransportContext.mf_strPrefix + "-Write#" + rWriteData.mf_iCount);
		setDaemon(true);
		mf_rLogger = rTransportContext.mf_rLogger;
		mf_rQueues = rQueues;
		mf_iCount = rWriteData.mf_iCount;
		mf_iSlot = rWriteData.mf_iSlot;
		mf_abyte = rWriteData.mf_abyte;
		mf_rInputStreamMap = rInputStreamMap;
	}

	public void run() {
		if (mf_rLogger.stream) {
			mf_rLogger.stream(this, "START");
		}
		try {
			WriteRelay rWriteRelay = mf_rInputStreamMap.getWriteRelay(mf_iSlot);
			// No relay means the slot's input stream is gone; that case becomes the exception
			// answer below.
			if (rWriteRelay == null) {
				throw new IOException("Input stream of slot @" + mf_iSlot + " is closed");
			}
			rWriteRelay.write(mf_abyte);
			mf_rQueues.append(new WriteResultPacket(mf_rLogger, mf_iCount));
		} catch (Exception e) {
			if (mf_rLogger.stream) {
				mf_rLogger.stream(this, e);
			}
			try {
				// Any exception, an interrupt included, is sent back as bytes under the same
				// count. If converting or appending it fails with an IOException, that failure is
				// only logged.
				mf_rQueues.append(new WriteExceptionPacket(mf_rLogger, mf_iCount, Convert.exception2bytes(e)));
			} catch (IOException ioe) {
				if (mf_rLogger.stream) {
					mf_rLogger.stream(this, ioe);
				}
			}
		} finally {
			if (mf_rLogger.stream) {
				mf_rLogger.stream(this, "END");
			}
		}
	}
}
