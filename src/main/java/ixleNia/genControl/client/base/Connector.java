/*
 * getServer resolves the address, opens a Tube over a Link and reads the ID the server sends
 * first. It then asks the ServerHashMap whether that ID is new. The first caller for an ID builds
 * the Transport and ServerImpl, stores it and wakes any callers waiting on the same ID. A later
 * caller closes its own tube and returns the stored server or waits for the first caller's
 * outcome. A failure at any step closes the tube and surfaces as a ClientException.
 */
package ixleNia.genControl.client.base;

import ixleNia.genControl.client.ClientException;
import ixleNia.genControl.client.Server;
import ixleNia.genControl.client.protocol.Link;
import ixleNia.genControl.client.protocol.Transport;
import ixleNia.genControl.client.protocol.TransportContext;
import ixleNia.genControl.client.protocol.Tube;
import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.client.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Opens connections to servers and keeps one ServerImpl per server ID (ServerHashMap): a server
 * reached again, or under another address, is the one already connected, and the new connection
 * is closed after the server named itself.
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
		String strName = strHost + ":" + iPort;
		if (mf_rLogger.connect) {
			mf_rLogger.connect(this, "getServer (" + strName + ")");
		}
		// The host is looked up when the address is built, so an unknown host fails here before
		// any connection is tried.
		InetSocketAddress rAddress = new InetSocketAddress(strHost, iPort);
		if (rAddress.isUnresolved()) {
			throw new ClientException("Unknown host " + strHost);
		}
		Tube rTube;
		ID rID;
		try {
			rTube = new Tube(mf_rLogger, new Link(mf_rLogger, rAddress));
		} catch (IOException e) {
			throw new ClientException("No server at " + strName, e);
		}
		try {
			rID = rTube.readID();
		} catch (IOException e) {
			close(rTube);
			throw new ClientException("No server at " + strName, e);
		}
		// m_bNewServer marks this caller as the one that must build the server. Otherwise
		// m_rServerImpl is set when it is ready, or m_rWait yields it once the builder finishes.
		ServerHashMap.Result rResult = mf_rServerHashMap.get(rID);
		if (!rResult.m_bNewServer) {
			close(rTube);
			if (rResult.m_rServerImpl != null) {
				return rResult.m_rServerImpl;
			}
			try {
				return rResult.m_rWait.waitForResult();
			} catch (IOException e) {
				throw new ClientException("No connection to " + strName, e);
			}
		}
		try {
			Transport rTransport = new Transport(new TransportContext(mf_rLogger, mf_rThreadGroup, mf_iPriority, strName), rAddress, rID, rTube);
			ServerImpl rServerImpl = new ServerImpl(mf_rLogger, rID, strName, rTransport);
			mf_rServerHashMap.put(rID, rServerImpl);
			rResult.m_rWait.notify(rServerImpl);
			return rServerImpl;
		} catch (IOException e) {
			close(rTube);
			// The entry is removed and the waiters get the same exception, so no caller keeps
			// waiting and the next getServer for this ID starts afresh.
			mf_rServerHashMap.remove(rID);
			rResult.m_rWait.notify(e);
			throw new ClientException("No connection to " + strName, e);
		}
	}

	private void close(Tube rTube) {
		try {
			rTube.close();
		} catch (IOException e) {
			if (mf_rLogger.connect) {
				mf_rLogger.connect(this, e);
			}
		}
	}
}
