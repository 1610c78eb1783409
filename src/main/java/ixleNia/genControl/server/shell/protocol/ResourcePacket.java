/*
 * Request for a resource of one of the peer's class loaders, and the meeting point for its answer.
 * The requesting thread blocks in getResult until setResult or setException is called. Receiver
 * calls setResult after finding this packet by its count in Queues.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

/** Asks the peer for the bytes of a class or resource of one of its class loaders; waits for them. */
class ResourcePacket extends Packet {

private final Logger mf_rLogger;
final int mf_iCount;
private final int mf_iClassLoader;
private final String mf_strName;
private final byte[] mf_abyteName;

/**
 * Answer state, read and written only under this object's monitor; m_bAnswered becomes true and is
 * never reset.
 */
private boolean m_bAnswered;
private byte[] m_abyteResult;
private Exception m_rException;

ResourcePacket(
		final Logger logger,
		final int iCount,
		final int iClassLoader,
		final String strName,
		final byte[] abyteName
		) {
	mf_rLogger=logger;
	mf_iCount=iCount;
	mf_iClassLoader=iClassLoader;
	mf_strName=strName;
	mf_abyteName=abyteName;
	if (mf_rLogger.transport) mf_rLogger.memorize(this);
	}

synchronized void setResult(byte[] abyteResult) {
	if (mf_rLogger.transport) mf_rLogger.transport(this,"Set result to "+this);
	m_abyteResult=abyteResult;
	m_bAnswered=true;
	notify();
	}

synchronized void setException(Exception e) {
	if (mf_rLogger.transport) mf_rLogger.transport(this,"Set exception to "+this+" to "+e);
	m_rException=e;
	m_bAnswered=true;
	notify();
	}

/**
 * Loops on m_bAnswered, so a wakeup before any answer waits again. An exception stored by
 * setException is thrown in preference to any result.
 */
synchronized byte[] getResult() throws InterruptedException, Exception {
	while (!m_bAnswered) {
		if (mf_rLogger.transport) mf_rLogger.transport(this,"WAIT for result or exception to "+this+" ...");
		wait();
		}
	if (m_rException!=null) throw m_rException;
	return m_abyteResult;
	}

void send(Tube tube) throws IOException {
	if (mf_rLogger.transport) mf_rLogger.transport(this,"WRITE "+this+" ...");
	tube.writePacketResource(mf_iCount,mf_iClassLoader,mf_abyteName);
	if (mf_rLogger.transport) mf_rLogger.transport(this,"... wrote "+this);
	}

/**
 * Compares the exact class, so subclasses never match; Queues.getWaitingPacket relies on this
 * test.
 */
boolean isLike(Class rClass, int iCount) {
	return getClass()==rClass && mf_iCount==iCount;
	}

public String toString() {
	return "ResourcePacket #"+mf_iCount+" ?"+mf_iClassLoader+" "+mf_strName+": "+(m_bAnswered ? "answered" : "unanswered");
	}

}
