/*
 * Relays bytes in both directions between an accepted client socket and a new socket to the target
 * server. The constructor tunes both sockets, connects to the target, starts ForwardThread (client
 * to target) and BackwardThread (target to client), and returns. Whichever thread stops first, on
 * end of stream or an IOException, closes both sockets. That makes the other thread's blocked read
 * or write fail, so it stops too.
 */
package ixleNia.genGate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

// Connection to one client and one target server

class Tunnel {

	/**
	 * Minimum socket buffer size of 16384 bytes; smaller defaults are raised to this, and larger
	 * ones are kept.
	 */
	public static final int mfs_iBufferSize = 16 * 1024;

	private final Logger mf_rLogger;
	private final Socket mf_rSocket_client;
	private final String mf_strTarget; 
	private final Socket mf_rSocket_target;

	Tunnel(Logger rLogger, Socket rSocket_client, String strTarget_server, int iTarget_port) throws IOException {
		// New client connection
		
		this.mf_rLogger = rLogger;
		this.mf_rSocket_client = rSocket_client;
		{
			// TCP_NODELAY sends small writes at once instead of holding them back, since each
			// chunk is forwarded as soon as it is read.
			mf_rSocket_client.setTcpNoDelay(true);
			int iReceiveBufferSize = mf_rSocket_client.getReceiveBufferSize();
			// For example, a default of 8192 is below 16384, so the size is set and then read
			// back. The system may grant a different value than requested, and the logged value is
			// the one read back.
			if (iReceiveBufferSize < mfs_iBufferSize) {
				mf_rSocket_client.setReceiveBufferSize(mfs_iBufferSize);
				iReceiveBufferSize = mf_rSocket_client.getReceiveBufferSize();
			}
			if (mf_rLogger.tunnel) {
				mf_rLogger.tunnel(this,"Client socket receive buffer size: " + iReceiveBufferSize);
			}
			int iSendBufferSize = mf_rSocket_client.getSendBufferSize();
			if (iSendBufferSize < mfs_iBufferSize) {
				mf_rSocket_client.setSendBufferSize(mfs_iBufferSize);
				iSendBufferSize = mf_rSocket_client.getSendBufferSize();
			}
			if (mf_rLogger.tunnel) {
				mf_rLogger.tunnel(this,"Client socket send buffer size: " + iSendBufferSize);
			}
		}

		// Connect to target server

		mf_strTarget = strTarget_server + ':' + iTarget_port;
		if (mf_rLogger.tunnel) {
			mf_rLogger.tunnel(this,"CREATE socket to " + mf_strTarget + " ...");
		}
		// Blocking connect. If it fails, the IOException leaves the constructor before any thread
		// starts, and Acceptor closes the client socket.
		mf_rSocket_target = new Socket(strTarget_server,iTarget_port);
		if (mf_rLogger.tunnel) {
			mf_rLogger.tunnel(this,"... created socket to " + mf_strTarget);
		}
		// The target socket gets the same no-delay and minimum buffer treatment as the client
		// socket.
		mf_rSocket_target.setTcpNoDelay(true);
		int iReceiveBufferSize = mf_rSocket_target.getReceiveBufferSize();
		if (iReceiveBufferSize < mfs_iBufferSize) {
			mf_rSocket_target.setReceiveBufferSize(mfs_iBufferSize);
			iReceiveBufferSize = mf_rSocket_target.getReceiveBufferSize();
		}
		if (mf_rLogger.tunnel) {
			mf_rLogger.tunnel(this,"Target socket receive buffer size: " + iReceiveBufferSize);
		}
		int iSendBufferSize = mf_rSocket_target.getSendBufferSize();
		if (iSendBufferSize < mfs_iBufferSize) {
			mf_rSocket_target.setSendBufferSize(mfs_iBufferSize);
			iSendBufferSize = mf_rSocket_target.getSendBufferSize();
		}
		if (mf_rLogger.tunnel) {
			mf_rLogger.tunnel(this,"Target socket send buffer size: " + iSendBufferSize);
		}
		
		// Forward and backward

		new ForwardThread().start();
		// Both threads are created by the acceptor's thread, so they inherit its daemon status,
		// thread group and priority.
		new BackwardThread().start();
	}

	// Finishing
	
	private void closeClientSocket() {
		// Both copy threads call this, so each socket is normally closed twice; closing an already
		// closed Socket has no effect. A failed close is only logged.
		if (mf_rLogger.tunnel) {
			mf_rLogger.tunnel(this,"CLOSE client socket ...");
		}
		try {
			mf_rSocket_client.close();
			if (mf_rLogger.tunnel) {
				mf_rLogger.tunnel(this,"... closed client socket");
			}
		}
		catch(IOException e) {
			if (mf_rLogger.tunnel) {
				mf_rLogger.tunnel(this,"... exception closing client socket");
			}
			if (mf_rLogger.tunnel) {
				mf_rLogger.tunnel(this,e);
			}
		}
	}

	private void closeTargetSocket() {
		if (mf_rLogger.tunnel) {
			mf_rLogger.tunnel(this,"CLOSE socket to " + mf_strTarget + " ...");
		}
		try {
			mf_rSocket_target.close();
			if (mf_rLogger.tunnel) {
				mf_rLogger.tunnel(this,"... closed socket to " + mf_strTarget);
			}
		}
		catch(IOException e) {
			if (mf_rLogger.tunnel) {
				mf_rLogger.tunnel(this,"... exception closing socket to " + mf_strTarget);
			}
			if (mf_rLogger.tunnel) {
				mf_rLogger.tunnel(this,e);
			}
		}
	}

	// Transfer from client to target

	private class ForwardThread extends Thread {

		// Just forward to target

		ForwardThread() {
			// The name pairs the client's remote address with the local end of the target
			// connection, which tells tunnels apart in logs.
			super("server-forward(" + mf_rSocket_client.getRemoteSocketAddress() + "," + mf_rSocket_target.getLocalSocketAddress() + ")");
		}

		// Internal

		private final byte mf_ba[] = new byte[2048];

		public void run() {
			try{
				if (mf_rLogger.tunnel) {
					mf_rLogger.tunnel(this,"Get input stream of the client socket ...");
				}
				InputStream inp_client = mf_rSocket_client.getInputStream();
				if (mf_rLogger.tunnel) {
					mf_rLogger.tunnel(this,"... got input stream of the client socket");
				}
				if (mf_rLogger.tunnel) {
					mf_rLogger.tunnel(this,"Get output stream of socket to " + mf_strTarget + " ...");
				}
				OutputStream out_target = mf_rSocket_target.getOutputStream();
				if (mf_rLogger.tunnel) {
					mf_rLogger.tunnel(this,"... got output stream of socket to " + mf_strTarget);
				}
				while (true) {
					if (mf_rLogger.tunnel) {
						mf_rLogger.tunnel(this,"READ from input stream ...");
					}
					// Blocks until at least one byte arrives; -1 means the client has finished
					// sending, which ends this direction.
					int l = inp_client.read(mf_ba);
					if (mf_rLogger.tunnel) {
						mf_rLogger.tunnel(this,"... read " + l + " bytes from input stream");
					}
					if (l == -1) {
						break;
					}
					if (mf_rLogger.tunnel) {
						mf_rLogger.tunnel(this,"WRITE to output stream ...");
					}
					// Only the l bytes just read are written, so a short read never forwards stale
					// buffer content.
					out_target.write(mf_ba,0,l);
					if (mf_rLogger.tunnel) {
						mf_rLogger.tunnel(this,"... wrote to output stream");
					}
				}
			}
			catch(IOException e) {
				if (mf_rLogger.tunnel) {
					mf_rLogger.tunnel(this,e);
				}
			}
			finally {
				// Closing both sockets here also stops BackwardThread, whose read on the target
				// socket then throws. A failure in either direction therefore tears down the whole
				// tunnel.
				closeClientSocket();
				closeTargetSocket();
			}
		}
	}

	// Transfer from target to client

	private class BackwardThread extends Thread {

		// Just backward to client

		BackwardThread() {
			super("server-backward(" + mf_rSocket_client.getRemoteSocketAddress() + "," + mf_rSocket_target.getLocalSocketAddress() + ")");
		}

		// Internal

		private final byte mf_ba[] = new byte[2048];

		public void run() {
			try{
				if (mf_rLogger.tunnel) {
					mf_rLogger.tunnel(this,"Get input stream of socket to " + mf_strTarget + " ...");
				}
				InputStream inp_target = mf_rSocket_target.getInputStream();
				if (mf_rLogger.tunnel) {
					mf_rLogger.tunnel(this,"... got input stream of socket to " + mf_strTarget);
				}
				if (mf_rLogger.tunnel) {
					mf_rLogger.tunnel(this,"Get output stream of the client socket ...");
				}
				OutputStream out_client = mf_rSocket_client.getOutputStream();
				if (mf_rLogger.tunnel) {
					mf_rLogger.tunnel(this,"... got output stream of the client socket");
				}
				while (true) {
					if (mf_rLogger.tunnel) {
						mf_rLogger.tunnel(this,"READ from input stream ...");
					}
					// -1 means the target has finished sending. The loop stops, and the finally
					// closes both sockets, which ends ForwardThread's read of the client.
					int l = inp_target.read(mf_ba);
					if (mf_rLogger.tunnel) {
						mf_rLogger.tunnel(this,"... read " + l + " bytes from input stream");
					}
					if (l == -1) {
						break;
					}
					if (mf_rLogger.tunnel) {
						mf_rLogger.tunnel(this,"WRITE to output stream ...");
					}
					// A failed write, for example after the client has gone away, lands in the
					// catch and likewise closes both sides.
					out_client.write(mf_ba,0,l);
					if (mf_rLogger.tunnel) {
						mf_rLogger.tunnel(this,"... wrote to output stream");
					}
				}
			}
			catch(IOException e) {
				if (mf_rLogger.tunnel) {
					mf_rLogger.tunnel(this,e);
				}
			}
			finally {
				closeClientSocket();
				closeTargetSocket();
			}
		}
	}
}
