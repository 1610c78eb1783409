/*
 * Wraps a socket's Link streams so that every byte sent or received has all eight bits flipped,
 * and exposes them as the DataInputStream dis and the DataOutputStream dos. Data reads back only
 * if the other end flips the same way; close, the socket address and the protocol byte pass
 * straight through to the Link.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Simple disguise to the low level stream.
 */

class Crypt {

private final Logger mf_rLogger;
private final Link mf_rLink;

final DataInputStream dis;
final DataOutputStream dos;

Crypt(
		final Logger logger,
		final Socket socket
		) throws IOException {
	/* construct */
	mf_rLogger=logger;
	/* open native */
	mf_rLink=new Link(mf_rLogger,socket);
	/* disguize */
	IStream istream=new IStream(mf_rLink.dis);
	dis=new DataInputStream(istream);
	if (mf_rLogger.link) mf_rLogger.memorize(dis);
	OStream ostream=new OStream(mf_rLink.dos);
	dos=new DataOutputStream(ostream);
	if (mf_rLogger.link) mf_rLogger.memorize(dos);
	/*memorize*/
	if (mf_rLogger.link) mf_rLogger.memorize(this);
	}
void close(
		) throws IOException {
	mf_rLink.close();
	}
SocketAddress getSocketAddress(
		) {
	return mf_rLink.getSocketAddress();
	}
byte getProtocol(
		) {
	return mf_rLink.byteProtocol;
	}

/** input stream with every bit inverted */
private class IStream extends FilterInputStream {

IStream(
		final InputStream in
		) {
	super(in);
	if (mf_rLogger.link) mf_rLogger.memorize(this);
	}

public int read() throws IOException {
	try {
		int i=in.read();
		if (i==-1) return -1; // EOF
		// XOR with 0xFF flips each bit, e.g. 0x41 becomes 0xBE; EOF (-1) is returned before the
		// flip so it cannot turn into a byte value.
		return i^0xFF;
		}
	catch (IOException ioe) {
		if (mf_rLogger.link) mf_rLogger.memorize(ioe);
		throw ioe;
		}
	}

public int read(byte[] buf, int off, int len) throws IOException {
	try {
		int newLen=in.read(buf,off,len);
		if (newLen==-1) return -1; // EOF
		// Only the newLen bytes actually read are flipped, in place in the caller's buffer.
		for (int i=0;i<newLen;i++) {
			buf[off+i]^=0xFF;
			}
		return newLen;
		}
	catch (IOException ioe) {
		if (mf_rLogger.link) mf_rLogger.memorize(ioe);
		throw ioe;
		}
	}

}

/** output stream with every bit inverted */
private class OStream extends FilterOutputStream {

OStream(
		final OutputStream out
		) {
	super(out);
	if (mf_rLogger.link) mf_rLogger.memorize(this);
	}

public void write(int i) throws IOException {
	try {
		// Only the low eight bits reach the stream, so 0x41 is written as 0xBE; byte-array writes
		// inherited from FilterOutputStream pass through this method one byte at a time.
		out.write((i^0xFF));
		}
	catch (IOException ioe) {
		if (mf_rLogger.link) mf_rLogger.memorize(ioe);
		throw ioe;
		}
	}

/**
 * Flips the low byte of each int in the slice into a new buffer and sends it with one write.
 */
public void write(int[] i, int off, int len) throws IOException {
	try {
		byte[] b=new byte[len];
		if (mf_rLogger.link) mf_rLogger.memorize(b);
		for (int j=0;j<len;j++)
			b[j]=(byte)(i[off+j]^0xFF);
		out.write(b,0,len);
		}
	catch (IOException ioe) {
		if (mf_rLogger.link) mf_rLogger.memorize(ioe);
		throw ioe;
		}
	}

}

}
