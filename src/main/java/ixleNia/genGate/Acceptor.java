/*
 * Runs one thread per accepted client connection, and that thread opens a Tunnel from the client
 * to the configured target host and port. AcceptorSet creates and starts each Acceptor, and each
 * Acceptor tells the set through removeAcceptor when its run ends. _Acceptor lets the set close
 * the client socket from another thread during shutdown. If the tunnel cannot be built, the client
 * socket is closed here.
 */
package ixleNia.genGate;

import java.io.IOException;
import java.net.Socket;

// Connection to one client and one target server

class Acceptor extends Thread {

	private final Logger mf_rLogger;
	private final AcceptorSet mf_rAcceptorSet;
	private final Socket mf_rSocket;
	private final String mf_strTarget_server;
	private final int mf_iTarget_port;

	/**
	 * The thread name carries the client's remote address. The priority is raised to the group's
	 * cap, and daemon status keeps the thread from holding the JVM open.
	 */
	Acceptor(ThreadGroup rThreadGroup, Logger rLogger, AcceptorSet rAcceptorSet, Socket rSocket, String strTarget_server, int iTarget_port) {
		super(rThreadGroup, "server-acceptor(" + rSocket.getRemoteSocketAddress() + ")");
		setPriority(rThreadGroup.getMaxPriority());
		setDaemon(true);
		this.mf_rLogger = rLogger;
		this.mf_rAcceptorSet = rAcceptorSet;
		this.mf_rSocket = rSocket;
		this.mf_strTarget_server = strTarget_server;
		this.mf_iTarget_port = iTarget_port;
	}

	// Finishing

	void _Acceptor() {
		// AcceptorSet calls this while holding its lock at shutdown; closing the socket also ends
		// any copy thread blocked on it.
		closeSocket();
	}

	private void closeSocket() {
		if (mf_rLogger.connect) {
			mf_rLogger.connect(this,"CLOSE socket ...");
		}
		try {
			mf_rSocket.close();
			if (mf_rLogger.connect) {
				mf_rLogger.connect(this,"... closed socket");
			}
		}
		catch(IOException e) {
			if (mf_rLogger.connect) {
				mf_rLogger.connect(this,"... exception closing socket");
			}
			if (mf_rLogger.connect) {
				mf_rLogger.connect(this,e);
			}
		}
	}

	// Thread

	public void run() {
		if (mf_rLogger.connect) {
			mf_rLogger.connect(this,"START");
		}
		try {
			work();
		}
		finally {
			if (mf_rLogger.connect) {
				mf_rLogger.connect(this,"END");
			}
		}
	}

	/**
	 * The finally removes this acceptor from the set even when accept throws an unchecked
	 * exception.
	 */
	private void work() {
		try {
			accept();
		}
		finally {
			mf_rAcceptorSet.removeAcceptor(this);
		}
	}

	private void accept() {
		if (mf_rLogger.connect) {
			mf_rLogger.connect(this,"Remote address is " + mf_rSocket.getRemoteSocketAddress());
		}
		try {
			handleConnect();
		}
		catch(IOException e) {
			if (mf_rLogger.connect) {
				mf_rLogger.connect(this,e);
			}
			if (mf_rLogger.connect) {
				mf_rLogger.connect(this,"Close socket due to previous exception ...");
			}
			closeSocket();
		}
	}

	private void handleConnect() throws IOException {
		// The Tunnel constructor returns once its two copy threads have started, so this thread
		// ends and leaves the set while the tunnel keeps running. An IOException here, such as a
		// failed connect to the target, makes accept close the client socket.
		new Tunnel(mf_rLogger,mf_rSocket,mf_strTarget_server,mf_iTarget_port);
	}
	
}
