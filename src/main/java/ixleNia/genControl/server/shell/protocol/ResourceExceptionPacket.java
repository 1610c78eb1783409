/*
 * Answer from ResourceThread when a requested resource cannot be read. The exception bytes go out
 * together with the count of the request they answer. Like the other answer packets, it leaves the
 * queues for good once confirmed and never waits in confirmed.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

/** The answer to the peer's resource request that failed: the exception. */
class ResourceExceptionPacket extends Packet {

private final Logger mf_rLogger;
final int mf_iCount;
private final byte[] mf_abyteException;

ResourceExceptionPacket(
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
	if (mf_rLogger.transport) mf_rLogger.transport(this,"WRITE ResourceExceptionPacket for #"+mf_iCount+" ...");
	tube.writePacketResourceException(mf_iCount,mf_abyteException);
	if (mf_rLogger.transport) mf_rLogger.transport(this,"... wrote ResourceExceptionPacket for #"+mf_iCount);
	}

public String toString() {
	return "ResourceExceptionPacket for #"+mf_iCount;
	}

}
