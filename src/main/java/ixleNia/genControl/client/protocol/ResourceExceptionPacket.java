package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

/**
 * Why the client could not give a class or resource the server asked for.
 */
class ResourceExceptionPacket extends Packet {
	private final Logger mf_rLogger;
	private final int mf_iCount;
	private final byte[] mf_abyte;

	ResourceExceptionPacket(Logger rLogger, int iCount, byte[] abyte) {
		mf_rLogger = rLogger;
		mf_iCount = iCount;
		mf_abyte = abyte;
	}

	void send(Tube rTube) throws IOException {
		if (mf_rLogger.transport) {
			mf_rLogger.transport(this, "WRITE " + this);
		}
		rTube.writePacketResourceException(mf_iCount, mf_abyte);
	}

	public String toString() {
		return "ResourceExceptionPacket for #" + mf_iCount;
	}
}
