package ixleNia.genControl.client.base;

import ixleNia.genControl.client.ClientException;
import ixleNia.genControl.client.Server;
import ixleNia.genControl.client.Slot;
import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.client.util.Logger;

/**
 * One connected server, known by the ID it sent when the connection was set up.
 */
public class ServerImpl implements Server {
	private final Logger mf_rLogger;
	private final ID mf_rID;
	private final String mf_strName;

	ServerImpl(Logger rLogger, ID rID, String strName) {
		mf_rLogger = rLogger;
		mf_rID = rID;
		mf_strName = strName;
	}

	public Slot getSlot() throws InterruptedException, ClientException {
		throw new ClientException("Not connected: " + mf_strName);
	}

	public boolean equals(Object rObject) {
		return (rObject instanceof ServerImpl) && ((ServerImpl) rObject).mf_rID.equals(mf_rID);
	}

	public int hashCode() {
		return mf_rID.hashCode();
	}

	public String toString() {
		return "Server " + mf_strName + " (" + mf_rID + ")";
	}
}
