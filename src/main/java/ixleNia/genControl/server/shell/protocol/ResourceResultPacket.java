/*
 * Holds the full content of a resource read by ResourceThread, together with the count of the
 * peer's request it answers. The sender thread writes both through Tube.writePacketResourceResult.
 * After the peer confirms it, Queues.confirmNext unlinks it instead of parking it in confirmed.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

/** The answer to the peer's resource request: the bytes. */
class ResourceResultPacket extends Packet {

private final Logger mf_rLogger;
final int mf_iCount;
private final byte[] mf_abyteResource;

ResourceResultPacket(
		final Logger logger,
		final int iCount,
		final byte[] abyte
		) {
	mf_rLogger=logger;
	mf_iCount=iCount;
	mf_abyteResource=abyte;
	if (mf_rLogger.transport) mf_rLogger.memorize(this);
	}

void send(Tube tube) throws IOException {
	if (mf_rLogger.transport) mf_rLogger.transport(this,"WRITE ResourceResultPacket for #"+mf_iCount+" ...");
	tube.writePacketResourceResult(mf_iCount,mf_abyteResource);
	if (mf_rLogger.transport) mf_rLogger.transport(this,"... wrote ResourceResultPacket for #"+mf_iCount);
	}

public String toString() {
	return "ResourceResultPacket for #"+mf_iCount;
	}

}
