/*
 * Accepts client connections on the shared server socket in a loop and hands each socket to its
 * own AcceptorSet, which starts an Acceptor per client. The loop ends when accept throws, and
 * shutdown relies on this. ProtocolGroup closes the server socket and then calls _ListenerThread
 * to close the acceptors' client sockets.
 */
package ixleNia.genGate;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

class ListenerThread  extends Thread {

	private final Logger mf_rLogger;
	private final ServerSocket mf_rServerSocket;
	private final AcceptorSet mf_rAcceptorSet;
	
	public ListenerThread(ThreadGroup rThreadGroup, Logger rLogger, ServerSocket rServerSocket
		, String strTarget_server, int iTarget_port) throws IOException {
		super(rThreadGroup,"server-listener");
		setPriority(rThreadGroup.getMaxPriority());
		setDaemon(true);
		this.mf_rLogger = rLogger;
		this.mf_rServerSocket = rServerSocket;
		// The set is given this thread's group, so the acceptor threads land in the same group.
		mf_rAcceptorSet = new AcceptorSet(this.mf_rLogger, rThreadGroup, strTarget_server, iTarget_port);
	}

	// Finishing

	public void _ListenerThread() {
		if (mf_rLogger.server) {
			mf_rLogger.server(this, "End all client serving threads");
		}
		mf_rAcceptorSet._AcceptorSet();
	}

	// Thread

	public void run() {
		if (mf_rLogger.server) {
			mf_rLogger.server(this, "START");
		}
		try {
			work();
		}
		finally {
			if (mf_rLogger.server) {
				mf_rLogger.server(this, "END");
			}
		}
	}

	private void work() {
		while (true) {
			
			Socket rSocket = null;
			{
				try {
					if (mf_rLogger.server) {
						mf_rLogger.server(this, "ACCEPT incoming connection ...");
					}
					rSocket = mf_rServerSocket.accept();
					if (mf_rLogger.server) {
						mf_rLogger.server(this, "... accepted incoming connection");
					}
				} 
				catch (SocketException e) {
					// Closing the server socket from another thread makes the blocked accept throw
					// this exception. It must be caught before IOException, its superclass.
					if (mf_rLogger.server) {
						mf_rLogger.server(this, "Server socket has been closed");
					}
					break;
				} 
				catch (IOException e) {
					// Any other accept failure also ends the loop, so no further clients are
					// served.
					if (mf_rLogger.server) {
						mf_rLogger.server(this, "Error listening server socket: " + e);
					}
					break;
				}
			}
			if (mf_rLogger.server) {
				mf_rLogger.server(this, "Handling new client");
			}
			// Once shutdown has started, the set closes this socket instead of serving it.
			mf_rAcceptorSet.addAcceptor(rSocket);
		}
	}
}
