/*
 * Drives Queues.loopSend for one tube on a daemon thread at the transport's priority, so packets
 * go out in queue order while the receiver reads. The loop ends only by exception: an IOException
 * hands the tube to Transport.handleIOException, while an interrupt ends the thread quietly.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

/**
 * Sends the queued packets through one tube until it fails or the thread is interrupted.
 */
class Sender extends Thread {
	private final Logger mf_rLogger;
	private final Queues mf_rQueues;
	private final Tube mf_rTube;
	private final Transport mf_rTransport;

	Sender(TransportContext rTransportContext, Queues rQueues, Tube rTube, int iIndex, Transport rTransport) {
		super(rTransportContext.mf_rThreadGroup, rTransportContext.mf_strPrefix + "-sender#" + iIndex);
		setPriority(rTransportContext.mf_iPriority);
		setDaemon(true);
		mf_rLogger = rTransportContext.mf_rLogger;
		mf_rQueues = rQueues;
		mf_rTube = rTube;
		mf_rTransport = rTransport;
	}

	public void run() {
		if (mf_rLogger.transport) {
			mf_rLogger.transport(this, "START");
		}
		try {
			// loopSend never returns normally.
			mf_rQueues.loopSend(mf_rTube);
		} catch (IOException e) {
			if (mf_rLogger.transport) {
				mf_rLogger.transport(this, e);
			}
			mf_rTransport.handleIOException(mf_rTube);
		} catch (InterruptedException e) {
			if (mf_rLogger.transport) {
				mf_rLogger.transport(this, e);
			}
		} finally {
			if (mf_rLogger.transport) {
				mf_rLogger.transport(this, "END");
			}
		}
	}
}
