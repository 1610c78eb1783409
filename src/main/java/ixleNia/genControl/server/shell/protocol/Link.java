/*
 * Wraps a connected socket in buffered data streams and agrees on a protocol version with the peer
 * before any other traffic. The constructor first tunes the socket, turning off send delay and
 * raising the send and receive buffers toward at least 16 KiB. It then builds the streams, sends
 * its list of supported versions and reads back the peer's single choice. byteProtocol is set only
 * if that choice is one of the listed values; otherwise construction fails. The rest of the
 * protocol reads and writes through dis and dos. close shuts the socket, which also closes those
 * streams.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

// ///////////////////////////////////////////////////////////////////////////
// Link
// ///////////////////////////////////////////////////////////////////////////

/* default */ class Link
{
	/**
	 * Serves as both the minimum socket buffer size and the size of the stream buffers: 16 * 1024
	 * = 16384 bytes.
	 */
	private final static int mfs_iBufferSize =
			16 * 1024;

	private final Logger mf_rLogger;
	private final Socket mf_rSocket;

	/* default */ final DataInputStream dis;
	/* default */ final DataOutputStream dos;
	/* default */ final byte byteProtocol;

// .........................................................................

	/* default */ Link(
		Logger rLogger,
		Socket rSocket) 
		throws IOException
	{
		mf_rLogger = rLogger;

		mf_rSocket = rSocket;

		// Any IOException during setup is logged and rethrown, so a Link is never built without a
		// negotiated protocol.
		try
		{
			initSocket();

			dis = getDataInputStream();
			dos = getDataOutputStream();

			if (mf_rLogger.link)
				mf_rLogger.link( this, "Negotiate protocol" );
				
			// This needs dis and dos, so it must come after the two stream lookups above.
			byteProtocol = negotiateProtocol();

			if (mf_rLogger.link)
				mf_rLogger.link( this, "Using protocol " + byteProtocol );
		} catch (IOException e) {
			if (mf_rLogger.link)
				mf_rLogger.memorize(e);

			throw e;
		}

		if (mf_rLogger.link)
			mf_rLogger.memorize(this);
	}

// .........................................................................

	private void initSocket()
		throws SocketException
	{
		// Turns off Nagle's algorithm, so small protocol messages go out at once instead of being
		// held back to merge.
		mf_rSocket.setTcpNoDelay(true);

		int i = mf_rSocket.getReceiveBufferSize();

		// The size is only ever raised: a default of 65536 stays as it is, while a default of 8192
		// is asked to become 16384.
		if (i < mfs_iBufferSize)
		{
			mf_rSocket.setReceiveBufferSize(mfs_iBufferSize);

			// Read again because the OS may grant a different size than was asked for; the logged
			// value is the one in effect.
			i = mf_rSocket.getReceiveBufferSize();
		}

		if (mf_rLogger.link)
			mf_rLogger.link( this, "Socket receive buffer size: " + i );

		i = mf_rSocket.getSendBufferSize();

		if (i < mfs_iBufferSize)
		{
			mf_rSocket.setSendBufferSize(mfs_iBufferSize);

			i = mf_rSocket.getSendBufferSize();
		}

		if (mf_rLogger.link)
			mf_rLogger.link( this, "Socket send buffer size: " + i );
	}

// .........................................................................

	private DataInputStream getDataInputStream()
		throws IOException
	{
		InputStream rInputStream = mf_rSocket.getInputStream();

		if (mf_rLogger.link)
			mf_rLogger.memorize(rInputStream);

		// With buffering, each readByte call does not go to the socket on its own.
		BufferedInputStream rBufferedInputStream = new BufferedInputStream(rInputStream, mfs_iBufferSize);

		if (mf_rLogger.link)
			mf_rLogger.memorize(rBufferedInputStream);

		DataInputStream rDataInputStream = new DataInputStream(rBufferedInputStream);

		if (mf_rLogger.link)
			mf_rLogger.memorize(rDataInputStream);

		return rDataInputStream;
	}

// .........................................................................

	private DataOutputStream getDataOutputStream()
		throws IOException
	{
		OutputStream rOutputStream = mf_rSocket.getOutputStream();

		if (mf_rLogger.link)
			mf_rLogger.memorize(rOutputStream);

		// Writes collect in this buffer and reach the socket only on flush, as writeProtocols
		// does.
		BufferedOutputStream rBufferedOutputStream = new BufferedOutputStream(rOutputStream, mfs_iBufferSize);

		if (mf_rLogger.link)
			mf_rLogger.memorize(rBufferedOutputStream);

		DataOutputStream rDataOutputStream = new DataOutputStream(rBufferedOutputStream);

		if (mf_rLogger.link)
			mf_rLogger.memorize(rDataOutputStream);

		return rDataOutputStream;
	}

// .........................................................................

	private byte negotiateProtocol()
		throws IOException
	{
		// The versions offered, newest first. The peer's reply must be one of these values.
		byte [] abyteProtocols =
					{
						5, 
						4, 
						3, 
						2, 
						1 
					};

		if (mf_rLogger.connect)
			mf_rLogger.memorize( abyteProtocols );

		writeProtocols(abyteProtocols);

		byte byteProtocol = readProtocol();

		// This is the same as requiring a value from 1 to 5, the contents of the offered list.
		if 
		(   (byteProtocol != 1) &&
			(byteProtocol != 2) &&
			(byteProtocol != 3) &&
			(byteProtocol != 4) &&
			(byteProtocol != 5)
		)
		{
			String strException = "Unknown protocol version: " + byteProtocol;

			if (mf_rLogger.connect)
				mf_rLogger.memorize(strException);

			IOException e = new IOException( strException );

			if (mf_rLogger.connect)
				mf_rLogger.memorize(e);

			throw e;
		}

		return byteProtocol;
	}

// .........................................................................

	private void writeProtocols(byte [] abyteProtocols)
		throws IOException
	{
		if (mf_rLogger.link)
			mf_rLogger.link( this, "WRITE protocols ..." );

		int iCount = abyteProtocols.length;

		// The count byte comes first, then one byte per version, so the list above goes on the
		// wire as 5, 5, 4, 3, 2, 1.
		dos.writeByte( iCount );

		for ( int i=0; i<iCount; i++ )
			dos.writeByte( abyteProtocols[i] );

		// The flush is required because dos is buffered; without it the offer stays in the buffer
		// while readProtocol waits for the reply.
		dos.flush();

		if (mf_rLogger.link)
			mf_rLogger.link( this, "... wrote protocols" );
	}

// .........................................................................

	private byte readProtocol()
		throws IOException
	{
		byte byteProtocol;

		if (mf_rLogger.link)
			mf_rLogger.link( this, "READ protocol ..." );

		// Skip NoOp bytes (0) before the protocol byte
		for ( int i=0; true; i++ )
		{
			// readByte throws EOFException if the peer closes before sending a non-zero byte.
			byte byteNoOp = dis.readByte();
			if (byteNoOp != 0)
			{
				byteProtocol = byteNoOp;

				break; // <--- EXIT
			}

			if (mf_rLogger.link)
				mf_rLogger.link( this, "... read NoOp ..." );

			// The counter i is one less than the number of zeros read so far. The seventh zero
			// arrives when i is 6 and fails the handshake, so up to six leading zeros are allowed.
			if (i != 6)
				continue; // <--- CONTINUE

			String strException = "More than 6 NoOps detected";

			if (mf_rLogger.link)
				mf_rLogger.memorize(strException);

			throw new IOException( strException );
		}

		if (mf_rLogger.link)
			mf_rLogger.link( this, "... read protocol " + byteProtocol );

		return byteProtocol;
	}

// .........................................................................

	/* default */ void close()
		throws IOException
	{
		if (mf_rLogger.link)
			mf_rLogger.link( this, "CLOSE link ..." );

		try	{
			// Closing the socket also closes its input and output streams, so dis and dos become
			// unusable.
			mf_rSocket.close();
		} catch (IOException e) {
			if (mf_rLogger.link)
				mf_rLogger.memorize(e);

			throw e;
		}

		if (mf_rLogger.link)
			mf_rLogger.link( this, "... closed link" );
	}

// .........................................................................

	/* default */ SocketAddress getSocketAddress()
	{
		// This is null when the socket is not connected.
		SocketAddress socketAddress = mf_rSocket.getRemoteSocketAddress();

		if (mf_rLogger.link)
			mf_rLogger.memorize(socketAddress);

		return socketAddress;
	}
}
