/*
 * Writes and reads the protocol's byte layout on the data streams of a Crypt built over a Link. A
 * new connection calls readID, writeTransport, readTransport and endSetup in that order. A
 * reconnect adds writeReceived and readReceived before endSetup. After the setup, packets are
 * written by the synchronized writePacket methods. readPacket turns each incoming packet into an
 * immutable Data object whose count, where it has one, ties an answer to its request.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.client.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The framing over an encrypted link, the client's twin of the server's Tube. A packet is one
 * type byte and its fields; a byte[] goes as its length (-1 for null) and its bytes; every packet
 * is flushed. Before the packets flow, the setup reads the server's ID, writes the transport id
 * (0 for a new connection) and reads the one the server gives.
 */
public class Tube {
	/**
	 * The type byte opens every packet and must match the server's values. Run, resource, write
	 * and invoke each have a request, result and exception type, slot has only a request and a
	 * result, and confirm stands alone.
	 */
	static final byte mfs_byteConfirm = 1;
	static final byte mfs_byteSlot = 2;
	static final byte mfs_byteSlotResult = 3;
	static final byte mfs_byteRun = 4;
	static final byte mfs_byteRunResult = 5;
	static final byte mfs_byteRunException = 6;
	static final byte mfs_byteResource = 7;
	static final byte mfs_byteResourceResult = 8;
	static final byte mfs_byteResourceException = 9;
	static final byte mfs_byteWrite = 10;
	static final byte mfs_byteWriteResult = 11;
	static final byte mfs_byteWriteException = 12;
	static final byte mfs_byteInvoke = 13;
	static final byte mfs_byteInvokeResult = 14;
	static final byte mfs_byteInvokeException = 15;

	private final Logger mf_rLogger;
	private final Link mf_rLink;
	private final DataInputStream mf_rDataInputStream;
	private final DataOutputStream mf_rDataOutputStream;
	/**
	 * The protocol number comes from the link; Transport reads it from the present tube when it
	 * marshals.
	 */
	public final byte mf_byteProtocol;

	public Tube(Logger rLogger, Link rLink) {
		mf_rLogger = rLogger;
		mf_rLink = rLink;
		// Every read and write goes through the Crypt's streams, never straight to the link.
		Crypt rCrypt = new Crypt(rLink);
		mf_rDataInputStream = rCrypt.dis;
		mf_rDataOutputStream = rCrypt.dos;
		mf_byteProtocol = rLink.mf_byteProtocol;
	}

	// setup

	public ID readID() throws IOException {
		// readUTF reads a two-byte length and then that many bytes of modified UTF-8.
		ID rID = new ID(mf_rDataInputStream.readUTF());
		if (mf_rLogger.tube) {
			mf_rLogger.tube(this, "read server ID " + rID);
		}
		return rID;
	}

	void writeTransport(int iTransport) throws IOException {
		if (mf_rLogger.tube) {
			mf_rLogger.tube(this, "write transport id " + iTransport);
		}
		// Each setup value is flushed at once because the other side answers only after reading
		// it.
		mf_rDataOutputStream.writeInt(iTransport);
		mf_rDataOutputStream.flush();
	}

	int readTransport() throws IOException {
		int iTransport = mf_rDataInputStream.readInt();
		if (mf_rLogger.tube) {
			mf_rLogger.tube(this, "read transport id " + iTransport);
		}
		return iTransport;
	}

	void endSetup() throws IOException {
		mf_rLink.endSetup();
	}

	/**
	 * In Transport this runs only during a reconnect, between the transport id exchange and
	 * endSetup.
	 */
	void writeReceived(int iReceived) throws IOException {
		if (mf_rLogger.tube) {
			mf_rLogger.tube(this, "write received " + iReceived);
		}
		mf_rDataOutputStream.writeInt(iReceived);
		mf_rDataOutputStream.flush();
	}

	int readReceived() throws IOException {
		int iReceived = mf_rDataInputStream.readInt();
		if (mf_rLogger.tube) {
			mf_rLogger.tube(this, "read received " + iReceived);
		}
		return iReceived;
	}

	public void close() throws IOException {
		mf_rLink.close();
	}

	// writing

	private void writeBytes(byte[] abyte, int iOffset, int iLength) throws IOException {
		// Null goes out as length -1 with no bytes, and an empty array as 0 with no bytes, so the
		// reader can tell them apart. For example, {1,2,3} with offset 1 and length 2 goes out as
		// the int 2 and then the bytes 2 and 3.
		if (abyte == null) {
			mf_rDataOutputStream.writeInt(-1);
			return;
		}
		mf_rDataOutputStream.writeInt(iLength);
		mf_rDataOutputStream.write(abyte, iOffset, iLength);
	}

	private void writeBytes(byte[] abyte) throws IOException {
		// For null the length argument 0 is never used, since the null branch writes -1.
		writeBytes(abyte, 0, (abyte == null) ? 0 : abyte.length);
	}

	/**
	 * Layout: type byte, count, length and bytes. A five-byte exception makes 1 + 4 + 4 + 5 = 14
	 * bytes before the flush.
	 */
	private void writeCountBytes(byte byteType, int iCount, byte[] abyte) throws IOException {
		mf_rDataOutputStream.writeByte(byteType);
		mf_rDataOutputStream.writeInt(iCount);
		writeBytes(abyte);
		mf_rDataOutputStream.flush();
	}

	/**
	 * Every packet writer is synchronized on the tube, so each packet's bytes go out together and
	 * are flushed even when several threads write.
	 */
	synchronized void writePacketConfirm(int iConfirm) throws IOException {
		mf_rDataOutputStream.writeByte(mfs_byteConfirm);
		mf_rDataOutputStream.writeInt(iConfirm);
		mf_rDataOutputStream.flush();
	}

	/**
	 * Only the type byte: the answer carries a slot but no count.
	 */
	synchronized void writePacketSlot() throws IOException {
		mf_rDataOutputStream.writeByte(mfs_byteSlot);
		mf_rDataOutputStream.flush();
	}

	/**
	 * Run layout: type, count, slot, class loader key, then the marshalled roblet. That is 13
	 * bytes, plus a 4-byte length and the roblet's bytes.
	 */
	synchronized void writePacketRun(int iCount, int iSlot, int iClassLoader, byte[] abyteRoblet) throws IOException {
		mf_rDataOutputStream.writeByte(mfs_byteRun);
		mf_rDataOutputStream.writeInt(iCount);
		mf_rDataOutputStream.writeInt(iSlot);
		mf_rDataOutputStream.writeInt(iClassLoader);
		writeBytes(abyteRoblet);
		mf_rDataOutputStream.flush();
	}

	/**
	 * The client answers the server's resource requests with these two types, keyed by the
	 * request's count.
	 */
	synchronized void writePacketResourceResult(int iCount, byte[] abyteResource) throws IOException {
		writeCountBytes(mfs_byteResourceResult, iCount, abyteResource);
	}

	synchronized void writePacketResourceException(int iCount, byte[] abyteException) throws IOException {
		writeCountBytes(mfs_byteResourceException, iCount, abyteException);
	}

	/**
	 * Only the slice of iLength bytes starting at iOffset is sent, behind its length.
	 */
	synchronized void writePacketWrite(int iCount, int iSlot, byte[] abyte, int iOffset, int iLength) throws IOException {
		mf_rDataOutputStream.writeByte(mfs_byteWrite);
		mf_rDataOutputStream.writeInt(iCount);
		mf_rDataOutputStream.writeInt(iSlot);
		writeBytes(abyte, iOffset, iLength);
		mf_rDataOutputStream.flush();
	}

	/**
	 * A write answer is only the type and the count.
	 */
	synchronized void writePacketWriteResult(int iCount) throws IOException {
		mf_rDataOutputStream.writeByte(mfs_byteWriteResult);
		mf_rDataOutputStream.writeInt(iCount);
		mf_rDataOutputStream.flush();
	}

	synchronized void writePacketWriteException(int iCount, byte[] abyteException) throws IOException {
		writeCountBytes(mfs_byteWriteException, iCount, abyteException);
	}

	synchronized void writePacketInvoke(int iCount, int iSlot, int iClassLoader, byte[] abyteInvoke) throws IOException {
		mf_rDataOutputStream.writeByte(mfs_byteInvoke);
		mf_rDataOutputStream.writeInt(iCount);
		mf_rDataOutputStream.writeInt(iSlot);
		mf_rDataOutputStream.writeInt(iClassLoader);
		writeBytes(abyteInvoke);
		mf_rDataOutputStream.flush();
	}

	synchronized void writePacketInvokeResult(int iCount, byte[] abyteObject) throws IOException {
		writeCountBytes(mfs_byteInvokeResult, iCount, abyteObject);
	}

	synchronized void writePacketInvokeException(int iCount, byte[] abyteException) throws IOException {
		writeCountBytes(mfs_byteInvokeException, iCount, abyteException);
	}

	// reading

	private byte[] readBytes() throws IOException {
		// A length of -1 means null, and any other negative length fails as broken framing.
		// Otherwise readFully blocks until every byte has come, or throws EOFException when the
		// stream ends first.
		int iLength = mf_rDataInputStream.readInt();
		if (iLength == -1) {
			return null;
		}
		if (iLength < 0) {
			throw new IOException("Invalid length " + iLength);
		}
		byte[] abyte = new byte[iLength];
		mf_rDataInputStream.readFully(abyte);
		return abyte;
	}

	/**
	 * Reads the next packet the server sends; a type the client never receives is an IOException.
	 */
	Data readPacket() throws IOException {
		// Java evaluates constructor arguments left to right, so the reads fill the fields in wire
		// order. For a ResourceData the first int is the count and the second the class loader
		// key.
		byte byteType = mf_rDataInputStream.readByte();
		switch (byteType) {
		case mfs_byteConfirm:
			return new ConfirmData(mf_rDataInputStream.readInt());
		case mfs_byteSlotResult:
			return new SlotResultData(mf_rDataInputStream.readInt());
		case mfs_byteRunResult:
			return new RunResultData(mf_rDataInputStream.readInt(), readBytes());
		case mfs_byteRunException:
			return new RunExceptionData(mf_rDataInputStream.readInt(), readBytes());
		case mfs_byteResource:
			return new ResourceData(mf_rDataInputStream.readInt(), mf_rDataInputStream.readInt(), readBytes());
		case mfs_byteWrite:
			return new WriteData(mf_rDataInputStream.readInt(), mf_rDataInputStream.readInt(), readBytes());
		case mfs_byteWriteResult:
			return new WriteResultData(mf_rDataInputStream.readInt());
		case mfs_byteWriteException:
			return new WriteExceptionData(mf_rDataInputStream.readInt(), readBytes());
		case mfs_byteInvoke:
			return new InvokeData(mf_rDataInputStream.readInt(), mf_rDataInputStream.readInt(), mf_rDataInputStream.readInt(), readBytes());
		case mfs_byteInvokeResult:
			return new InvokeResultData(mf_rDataInputStream.readInt(), readBytes());
		case mfs_byteInvokeException:
			return new InvokeExceptionData(mf_rDataInputStream.readInt(), readBytes());
		default:
			// The types only the client sends land here, as does any unknown byte: slot 2, run 4,
			// and the resource answers 8 and 9.
			throw new IOException("Unexpected packet type " + byteType);
		}
	}

	public String toString() {
		return "Tube " + mf_rLink + " protocol " + mf_byteProtocol;
	}

	// packets as read

	abstract static class Data {
	}

	static class ConfirmData extends Data {
		final int mf_iConfirm;
		ConfirmData(int iConfirm) { mf_iConfirm = iConfirm; }
		public String toString() { return "ConfirmData #" + mf_iConfirm; }
	}

	/**
	 * A slot answer has no count, which is why every SlotPacket uses count 0.
	 */
	static class SlotResultData extends Data {
		final int mf_iSlot;
		SlotResultData(int iSlot) { mf_iSlot = iSlot; }
		public String toString() { return "SlotResultData @" + mf_iSlot; }
	}

	static class RunResultData extends Data {
		final int mf_iCount;
		final byte[] mf_abyteObject;
		RunResultData(int iCount, byte[] abyteObject) { mf_iCount = iCount; mf_abyteObject = abyteObject; }
		public String toString() { return "RunResultData #" + mf_iCount; }
	}

	static class RunExceptionData extends Data {
		final int mf_iCount;
		final byte[] mf_abyteException;
		RunExceptionData(int iCount, byte[] abyteException) { mf_iCount = iCount; mf_abyteException = abyteException; }
		public String toString() { return "RunExceptionData #" + mf_iCount; }
	}

	/**
	 * The server's request for a resource: a count for the answer, a class loader key as used in
	 * run and invoke packets, and the name as raw bytes.
	 */
	static class ResourceData extends Data {
		final int mf_iCount;
		final int mf_iClassLoader;
		final byte[] mf_abyteName;
		ResourceData(int iCount, int iClassLoader, byte[] abyteName) { mf_iCount = iCount; mf_iClassLoader = iClassLoader; mf_abyteName = abyteName; }
		public String toString() { return "ResourceData #" + mf_iCount + " ?" + mf_iClassLoader; }
	}

	static class WriteData extends Data {
		final int mf_iCount;
		final int mf_iSlot;
		final byte[] mf_abyte;
		WriteData(int iCount, int iSlot, byte[] abyte) { mf_iCount = iCount; mf_iSlot = iSlot; mf_abyte = abyte; }
		public String toString() { return "WriteData #" + mf_iCount + " @" + mf_iSlot; }
	}

	static class WriteResultData extends Data {
		final int mf_iCount;
		WriteResultData(int iCount) { mf_iCount = iCount; }
		public String toString() { return "WriteResultData #" + mf_iCount; }
	}

	static class WriteExceptionData extends Data {
		final int mf_iCount;
		final byte[] mf_abyteException;
		WriteExceptionData(int iCount, byte[] abyteException) { mf_iCount = iCount; mf_abyteException = abyteException; }
		public String toString() { return "WriteExceptionData #" + mf_iCount; }
	}

	static class InvokeData extends Data {
		final int mf_iCount;
		final int mf_iSlot;
		final int mf_iClassLoader;
		final byte[] mf_abyteInvoke;
		InvokeData(int iCount, int iSlot, int iClassLoader, byte[] abyteInvoke) { mf_iCount = iCount; mf_iSlot = iSlot; mf_iClassLoader = iClassLoader; mf_abyteInvoke = abyteInvoke; }
		public String toString() { return "InvokeData #" + mf_iCount + " @" + mf_iSlot + " ?" + mf_iClassLoader; }
	}

	static class InvokeResultData extends Data {
		final int mf_iCount;
		final byte[] mf_abyteObject;
		InvokeResultData(int iCount, byte[] abyteObject) { mf_iCount = iCount; mf_abyteObject = abyteObject; }
		public String toString() { return "InvokeResultData #" + mf_iCount; }
	}

	static class InvokeExceptionData extends Data {
		final int mf_iCount;
		final byte[] mf_abyteException;
		InvokeExceptionData(int iCount, byte[] abyteException) { mf_iCount = iCount; mf_abyteException = abyteException; }
		public String toString() { return "InvokeExceptionData #" + mf_iCount; }
	}
}
