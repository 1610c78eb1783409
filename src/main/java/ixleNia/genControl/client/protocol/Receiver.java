/*
 * Reads the server's packets from one tube in a loop and dispatches each by its type. Confirm
 * packets advance Queues without being confirmed themselves; every other packet first bumps the
 * client's own received count. Answers are matched to their waiting request through
 * Queues.getWaitingPacket and then either set directly or handed to a result or exception thread.
 * Requests from the server (resource, write, invoke) each get their own thread, so reading goes on
 * while they run. An IOException hands the tube to Transport.handleIOException, while an interrupt
 * just ends the thread.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.server.Convert;
import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

/**
 * Reads the server's packets from one tube: confirms each one but confirms, matches answers to
 * the waiting requests and starts a thread for each request of the server.
 */
class Receiver extends Thread {
	private final TransportContext mf_rTransportContext;
	private final Logger mf_rLogger;
	private final Queues mf_rQueues;
	private final Tube mf_rTube;
	private final ClassLoaderMap mf_rClassLoaderMap;
	private final InputStreamMap mf_rInputStreamMap;
	private final Transport mf_rTransport;
	private final boolean mf_bProtocol4;

	Receiver(TransportContext rTransportContext, Queues rQueues, Tube rTube, int iIndex, ClassLoaderMap rClassLoaderMap, InputStreamMap rInputStreamMap, Transport rTransport) {
		super(rTransportContext.mf_rThreadGroup, rTransportContext.mf_strPrefix + "-receiver#" + iIndex);
		setPriority(rTransportContext.mf_iPriority);
		setDaemon(true);
		mf_rTransportContext = rTransportContext;
		mf_rLogger = rTransportContext.mf_rLogger;
		mf_rQueues = rQueues;
		mf_rTube = rTube;
		mf_rClassLoaderMap = rClassLoaderMap;
		mf_rInputStreamMap = rInputStreamMap;
		mf_rTransport = rTransport;
		// Protocol 4 and above use the marshalled conversions; this flag is passed to every thread
		// that converts run or call bytes.
		mf_bProtocol4 = rTube.mf_byteProtocol >= 4;
	}

	public void run() {
		if (mf_rLogger.transport) {
			mf_rLogger.transport(this, "START");
		}
		try {
			work();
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

	private void work() throws IOException, InterruptedException {
		while (true) {
			Tube.Data data = mf_rTube.readPacket();
			if (data instanceof Tube.ConfirmData) {
				if (mf_rLogger.confirm) {
					mf_rLogger.confirm(this, "read " + data);
				}
				// The number is the server's running count; this call may block until the sender
				// has moved the covered packets into send.
				mf_rQueues.confirm(((Tube.ConfirmData) data).mf_iConfirm);
				// Skipping the confirm below means a confirm packet is never itself confirmed.
				continue;
			}
			if (mf_rLogger.transport) {
				mf_rLogger.transport(this, "read " + data);
			}
			// Each other packet increments the received count and puts a confirm at the head of
			// the unsend queue before it is handled.
			mf_rQueues.confirm();
			if (data instanceof Tube.SlotResultData) {
				// Slot results carry no count here, so the lookup passes 0.
				SlotPacket packet = (SlotPacket) mf_rQueues.getWaitingPacket(SlotPacket.class, 0);
				packet.setResult(((Tube.SlotResultData) data).mf_iSlot);
			} else if (data instanceof Tube.RunResultData) {
				RunPacket packet = (RunPacket) mf_rQueues.getWaitingPacket(RunPacket.class, ((Tube.RunResultData) data).mf_iCount);
				// Unmarshalling the result is left to its own thread with the class loader map,
				// and the receiver goes back to reading at once.
				new RunResultThread(mf_rTransportContext, mf_rClassLoaderMap, (Tube.RunResultData) data, packet, mf_bProtocol4).start();
			} else if (data instanceof Tube.RunExceptionData) {
				RunPacket packet = (RunPacket) mf_rQueues.getWaitingPacket(RunPacket.class, ((Tube.RunExceptionData) data).mf_iCount);
				new RunExceptionThread(mf_rTransportContext, mf_rClassLoaderMap, (Tube.RunExceptionData) data, packet, mf_bProtocol4).start();
			} else if (data instanceof Tube.ResourceData) {
				new ResourceThread(mf_rTransportContext, mf_rQueues, (Tube.ResourceData) data, mf_rClassLoaderMap).start();
			} else if (data instanceof Tube.WriteData) {
				new WriteThread(mf_rTransportContext, mf_rQueues, (Tube.WriteData) data, mf_rInputStreamMap).start();
			} else if (data instanceof Tube.WriteResultData) {
				WritePacket packet = (WritePacket) mf_rQueues.getWaitingPacket(WritePacket.class, ((Tube.WriteResultData) data).mf_iCount);
				// A write result only signals completion, so null is set to wake the thread
				// waiting in getResult.
				packet.setResult(null);
			} else if (data instanceof Tube.WriteExceptionData) {
				WritePacket packet = (WritePacket) mf_rQueues.getWaitingPacket(WritePacket.class, ((Tube.WriteExceptionData) data).mf_iCount);
				try {
					// If the exception's class cannot be loaded on the client, the
					// ClassNotFoundException is delivered instead, so the waiting writer is still
					// woken.
					packet.setException(Convert.bytes2exception(((Tube.WriteExceptionData) data).mf_abyteException));
				} catch (ClassNotFoundException e) {
					packet.setException(e);
				}
			} else if (data instanceof Tube.InvokeData) {
				// Invoke requests run on their own thread, which queues its answer through the
				// same queues.
				new InvokeThread(mf_rTransportContext, mf_rQueues, (Tube.InvokeData) data, mf_rTransport, mf_bProtocol4).start();
			} else if (data instanceof Tube.InvokeResultData) {
				InvokePacket packet = (InvokePacket) mf_rQueues.getWaitingPacket(InvokePacket.class, ((Tube.InvokeResultData) data).mf_iCount);
				new InvokeResultThread(mf_rTransportContext, mf_rClassLoaderMap, (Tube.InvokeResultData) data, packet, mf_bProtocol4).start();
			} else if (data instanceof Tube.InvokeExceptionData) {
				InvokePacket packet = (InvokePacket) mf_rQueues.getWaitingPacket(InvokePacket.class, ((Tube.InvokeExceptionData) data).mf_iCount);
				new InvokeExceptionThread(mf_rTransportContext, mf_rClassLoaderMap, (Tube.InvokeExceptionData) data, packet, mf_bProtocol4).start();
			}
		}
	}
}
