/*
 * Each getSlot asks the transport for a slot number and wraps it in a new SlotImpl that shares
 * this server's transport. Equality and hash use the ID alone, so ServerImpl objects reached under
 * different names compare equal.
 */
package ixleNia.genControl.client.base;

import ixleNia.genControl.client.ClientException;
import ixleNia.genControl.client.Server;
import ixleNia.genControl.client.Slot;
import ixleNia.genControl.client.protocol.Transport;
import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.client.util.Logger;

/**
 * One connected server, known by the ID it sent when the connection was set up, and its
 * transport.
 */
public class ServerImpl implements Server {
	private final Logger mf_rLogger;
	private final ID mf_rID;
	private final String mf_strName;
	private final Transport mf_rTransport;

	ServerImpl(Logger rLogger, ID rID, String strName, Transport rTransport) {
		mf_rLogger = rLogger;
		mf_rID = rID;
		mf_strName = strName;
		mf_rTransport = rTransport;
	}

	public Slot getSlot() throws InterruptedException, ClientException {
		int iSlot = mf_rTransport.getSlot();
		if (mf_rLogger.base) {
			mf_rLogger.base(this, "getSlot () -> @" + iSlot);
		}
		return new SlotImpl(mf_rLogger, this, mf_rTransport, iSlot);
	}

	public boolean equals(Object rObject) {
		return (rObject instanceof ServerImpl) && ((ServerImpl) rObject).mf_rID.equals(mf_rID);
	}

	public int hashCode() {
		return mf_rID.hashCode();
	}

	/**
	 * The name is the "host:port" of the connection that first reached this server; other
	 * addresses that reach it still show this one.
	 */
	public String toString() {
		return "Server " + mf_strName + " (" + mf_rID + ")";
	}
}
