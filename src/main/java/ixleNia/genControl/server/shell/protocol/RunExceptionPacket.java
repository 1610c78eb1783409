/*
 * Answer carrying the exception bytes of a failed run request, tagged with that request's count;
 * send hands both to the Tube. Queues.confirmNext drops this kind of answer once it is confirmed.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

/** The answer to a run request that failed: the exception. */
class RunExceptionPacket extends Packet {

private final Logger mf_rLogger;
final int mf_iCount;
private final byte[] mf_abyteException;

RunExceptionPacket(
		final Logger logger,
		final int iCount,
		final byte[] abyte
		) {
	mf_rLogger=logger;
	mf_iCount=iCount;
	mf_abyteException=abyte;
	if (mf_rLogger.transport) mf_rLogger.memorize(this);
	}

void send(Tube tube) throws IOException {
	if (mf_rLogger.transport) mf_rLogger.transport(this,"WRITE RunExceptionPacket for #"+mf_iCount+" ...");
	tube.writePacketRunException(mf_iCount,mf_abyteException);
	if (mf_rLogger.transport) mf_rLogger.transport(this,"... wrote RunExceptionPacket for #"+mf_iCount);
	}

public String toString() {
	return "RunExceptionPacket for #"+mf_iCount;
	}

}
