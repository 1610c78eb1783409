package ixleNia.genControl.client.base;

import ixleNia.genControl.client.ClientException;
import ixleNia.genControl.client.Server;
import ixleNia.genControl.client.util.Logger;

/**
 * Opens connections to servers and keeps one ServerImpl per server ID (ServerHashMap).
 */
public class Connector {
	private final Logger mf_rLogger;
	private final ThreadGroup mf_rThreadGroup;
	private final int mf_iPriority;
	private final ServerHashMap mf_rServerHashMap;

	public Connector(Logger rLogger, ThreadGroup rThreadGroup, int iPriority) {
		mf_rLogger = rLogger;
		mf_rThreadGroup = rThreadGroup;
		mf_iPriority = iPriority;
		mf_rServerHashMap = new ServerHashMap(mf_rLogger);
	}

	public Server getServer(String strHost, int iPort) throws InterruptedException, ClientException {
		throw new ClientException("Not connected: " + strHost + ":" + iPort);
	}
}
