package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * The client's end of a socket to a server: buffered data streams and the protocol negotiation
 * (the server offers its protocols, the client answers the highest one it knows). Connecting and
 * every read during the setup time out, so a host where no server answers gives an exception.
 */
public class Link {
	private static final int mfs_iBufferSize = 16 * 1024;
	private static final int mfs_iTimeout = 30 * 1000;
	private static final byte mfs_byteProtocol = 5;

	private final Logger mf_rLogger;
	private final Socket mf_rSocket;

	final DataInputStream dis;
	final DataOutputStream dos;
	final byte mf_byteProtocol;

	public Link(Logger rLogger, InetSocketAddress rAddress) throws IOException {
		mf_rLogger = rLogger;
		mf_rSocket = new Socket();
		if (mf_rLogger.link) {
			mf_rLogger.link(this, "Connect to " + rAddress);
		}
		try {
			mf_rSocket.connect(rAddress, mfs_iTimeout);
			mf_rSocket.setSoTimeout(mfs_iTimeout);
			mf_rSocket.setTcpNoDelay(true);
			if (mf_rSocket.getReceiveBufferSize() < mfs_iBufferSize) {
				mf_rSocket.setReceiveBufferSize(mfs_iBufferSize);
			}
			if (mf_rSocket.getSendBufferSize() < mfs_iBufferSize) {
				mf_rSocket.setSendBufferSize(mfs_iBufferSize);
			}
			dis = new DataInputStream(new BufferedInputStream(mf_rSocket.getInputStream(), mfs_iBufferSize));
			dos = new DataOutputStream(new BufferedOutputStream(mf_rSocket.getOutputStream(), mfs_iBufferSize));
			mf_byteProtocol = negotiateProtocol();
		} catch (IOException e) {
			if (mf_rLogger.link) {
				mf_rLogger.link(this, e);
			}
			mf_rSocket.close();
			throw e;
		}
		if (mf_rLogger.link) {
			mf_rLogger.link(this, "Using protocol " + mf_byteProtocol);
		}
	}

	private byte negotiateProtocol() throws IOException {
		int iCount = dis.readUnsignedByte();
		byte byteProtocol = 0;
		for (int i = 0; i < iCount; i++) {
			byte byteOffered = dis.readByte();
			if (mf_rLogger.link) {
				mf_rLogger.link(this, "Server offers protocol " + byteOffered);
			}
			if ((byteOffered <= mfs_byteProtocol) && (byteOffered > byteProtocol)) {
				byteProtocol = byteOffered;
			}
		}
		if (byteProtocol == 0) {
			throw new IOException("No common protocol with the server");
		}
		dos.writeByte(byteProtocol);
		dos.flush();
		return byteProtocol;
	}

	/**
	 * Ends the setup time: from now on reads wait as long as the connection lives.
	 */
	void endSetup() throws IOException {
		mf_rSocket.setSoTimeout(0);
	}

	void close() throws IOException {
		if (mf_rLogger.link) {
			mf_rLogger.link(this, "close ()");
		}
		mf_rSocket.close();
	}

	SocketAddress getSocketAddress() {
		return mf_rSocket.getRemoteSocketAddress();
	}

	public String toString() {
		return "Link " + mf_rSocket.getLocalPort() + "->" + mf_rSocket.getRemoteSocketAddress();
	}
}
