/*
 * Tracks the Acceptor threads that are still running and refuses new ones once shutdown has begun.
 * ListenerThread calls addAcceptor for each accepted socket, and each acceptor calls
 * removeAcceptor when its run ends. _AcceptorSet sets the finish flag and closes every tracked
 * client socket. All three methods synchronize on the set.
 */
package ixleNia.genGate;

import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;

// All connections to all given servers and all clients

class AcceptorSet extends HashSet<Acceptor> {

	private final Logger mf_rLogger;
	private final ThreadGroup mf_rThreadGroup;
	private final String mf_strTarget_server;
	private final int mf_iTarget_port;

	AcceptorSet(Logger rLogger, ThreadGroup rThreadGroup, String strTarget_server, int iTarget_port) {
		super();
		this.mf_rLogger = rLogger;
		this.mf_rThreadGroup = rThreadGroup;
		this.mf_strTarget_server = strTarget_server;
		this.mf_iTarget_port = iTarget_port;
	}

	/**
	 * Set once by _AcceptorSet and never cleared; after that, addAcceptor only closes incoming
	 * sockets.
	 */
	private boolean m_bFinish = false;

	// Finishing

	synchronized void _AcceptorSet() {
		if (mf_rLogger.server) {
			mf_rLogger.server(this,"Disallow new acceptor threads");
		}
		m_bFinish = true;
		// Iterating while holding the lock works because removeAcceptor needs the same lock, so
		// acceptors ending now wait instead of changing the set mid-loop.
		for (Acceptor rAcceptor : this) {
			rAcceptor._Acceptor();
		}
	}

	// Working

	synchronized void addAcceptor(Socket rSocket) {
		if (m_bFinish) {
			if (mf_rLogger.server) {
				mf_rLogger.server(this, "No new acceptor threads allowed");
			}
			try {
				rSocket.close();
			} catch (IOException e) {
				if (mf_rLogger.server) {
					mf_rLogger.server(this, e);
				}
			}
			return;
		}
		Acceptor rAcceptor = new Acceptor(mf_rThreadGroup, mf_rLogger, this, rSocket, mf_strTarget_server, mf_iTarget_port);
		if (mf_rLogger.server) {
			mf_rLogger.server(this,"Add new acceptor thread");
		}
		// Added before start, so the acceptor's own removeAcceptor in its finally always finds it
		// in the set.
		add(rAcceptor);
		if (mf_rLogger.server) {
			mf_rLogger.server(this,"Start acceptor thread");
		}
		rAcceptor.start();
	}

	synchronized public void removeAcceptor(Acceptor rAcceptor) {
		super.remove(rAcceptor);
	}
	
}
