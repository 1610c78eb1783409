/*
 * Queued by InvokeThread with the marshalled return value of an invoked method. send writes the
 * count and the bytes to the Tube, and toString names the count for the queue logs.
 * Queues.confirmNext discards it on confirmation instead of keeping it to await an answer.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

/** The answer to the peer's invoke request: the return value. */
class InvokeResultPacket extends Packet {

private final Logger mf_rLogger;
final int mf_iCount;
private final byte[] mf_abyteObject;

InvokeResultPacket(
		final Logger logger,
		final int iCount,
		final byte[] abyte
		) {
	mf_rLogger=logger;
	mf_iCount=iCount;
	mf_abyteObject=abyte;
	if (mf_rLogger.transport) mf_rLogger.memorize(this);
	}

void send(Tube tube) throws IOException {
	if (mf_rLogger.transport) mf_rLogger.transport(this,"WRITE InvokeResultPacket for #"+mf_iCount+" ...");
	tube.writePacketInvokeResult(mf_iCount,mf_abyteObject);
	if (mf_rLogger.transport) mf_rLogger.transport(this,"... wrote InvokeResultPacket for #"+mf_iCount);
	}

public String toString() {
	return "InvokeResultPacket for #"+mf_iCount;
	}

}
