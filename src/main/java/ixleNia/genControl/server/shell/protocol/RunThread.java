/*
 * Turns one run request from the peer into one answer packet. The constructor picks the class
 * loader by the request's loader number. start() then unmarshals the roblet with that loader and
 * runs it through the slot engine in the requested slot, using that slot's input and output
 * streams. A RunResultPacket or a RunExceptionPacket goes onto the shared Queues, from which a
 * sender thread writes it to the tube.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;
import ixleNia.genControl.server.slots.RobletDescription;

import java.io.IOException;

import org.roblet.Roblet;

/**
 * Runs one roblet the peer sent: its classes come through the class loader the peer named, the
 * slot engine runs it, and its return value or exception goes back as the answer.
 */
class RunThread extends Thread {

private final TransportContext mf_rTransportContext;
private final Logger mf_rLogger;
private final Queues mf_rQueues;
private final Tube.RunData mf_rData;
private final InputStreamMap mf_rInputStreamMap;
private final OutputStreamMap mf_rOutputStreamMap;
private final Transport mf_rTransport;
private final boolean mf_bRemotes;
private final boolean mf_bProtocol4;
private final ClassLoader mf_rClassLoader;

RunThread(
		final TransportContext transportContext,
		final Queues queues,
		final Tube.RunData data,
		final ClassLoaderMap classLoaderMap,
		final InputStreamMap inputStreamMap,
		final OutputStreamMap outputStreamMap,
		final Transport transport,
		final boolean bRemotes,
		final boolean bProtocol4
		) {
	// The thread name joins the context prefix and the request count; for example, prefix P and
	// count 7 give "P-Run#7".
	super(transportContext.mf_rThreadGroup,transportContext.mf_strPrefix+"-Run#"+data.mf_iCount);
	mf_rTransportContext=transportContext;
	mf_rLogger=transportContext.mf_rLogger;
	mf_rQueues=queues;
	mf_rData=data;
	mf_rInputStreamMap=inputStreamMap;
	mf_rOutputStreamMap=outputStreamMap;
	mf_rTransport=transport;
	mf_bRemotes=bRemotes;
	mf_bProtocol4=bProtocol4;
	// The loader is looked up once and also set as this thread's context class loader, so code on
	// this thread that asks for the context loader gets the peer's loader.
	mf_rClassLoader=classLoaderMap.getClassLoader(data.mf_iClassLoader);
	setContextClassLoader(mf_rClassLoader);
	if (mf_rLogger.call) mf_rLogger.memorize(this);
	}

public void run() {
	if (mf_rLogger.call) mf_rLogger.call(this,"START");
	try {
		work();
		}
	finally {
		if (mf_rLogger.call) mf_rLogger.call(this,"END");
		}
	}

private void work() {
	int iCount=mf_rData.mf_iCount;
	int iSlot=mf_rData.mf_iSlot;
	Packet packet;
	try {
		if (mf_rLogger.call) mf_rLogger.call(this,"Convert bytes to roblet");
		// The same protocol-4 flag is used here and for marshalling the result or the exception,
		// so the answer uses the format of the request.
		Roblet roblet=mf_rTransportContext.mf_rConvert.bytes2roblet_marshalled(mf_rData.mf_abyteRoblet,mf_bProtocol4,mf_rClassLoader);
		if (mf_rLogger.call) mf_rLogger.call(this,"Run roblet "+roblet+" in slot @"+iSlot);
		Object o=mf_rTransportContext.mf_rSlotsEngine.run(
			new RobletDescription(iSlot,roblet),
			mf_rInputStreamMap.getSlotInputStream(iSlot),
			mf_rOutputStreamMap.getSlotOutputStream(iSlot),
			mf_rTransport,
			mf_rTransportContext.mf_strPrefix,
			mf_rTransportContext.mf_iTransport,
			mf_bRemotes);
		if (mf_rLogger.call) mf_rLogger.call(this,"Convert result to bytes");
		packet=new RunResultPacket(mf_rLogger,iCount,Convert.object2bytes_marshalled(o,mf_bProtocol4));
		}
	catch (Throwable t) {
		if (mf_rLogger.call) mf_rLogger.call(this,t);
		Exception e=(t instanceof Exception) ? (Exception)t : new RuntimeException(null,t);
		try {
			packet=new RunExceptionPacket(mf_rLogger,iCount,Convert.exception2bytes_marshalled(e,mf_bProtocol4));
			}
		catch (IOException ioe) {
			if (mf_rLogger.call) mf_rLogger.call(this,ioe);
			return;
			}
		}
	if (mf_rLogger.call) mf_rLogger.call(this,"Append "+packet);
	// The append sits outside both try blocks, so it runs once for a result or a marshalled
	// exception.
	mf_rQueues.append(packet);
	}

}
