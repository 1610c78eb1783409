/*
 * Frames the packets exchanged with the peer over a Crypt-wrapped socket. The constructor fixes
 * the data streams and the protocol byte. The setup methods exchange ids and received counts as
 * bare values. readPacket decodes one incoming packet into a Data subclass chosen by its type
 * byte, and the writePacket methods encode outgoing packets in the matching field order.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;
import ixleNia.genControl.client.server.ID;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * The packet framing over a Crypt: one type byte, then the fields; a byte[] goes as its length
 * (-1 for null) and its bytes; every packet is flushed. The client's Tube uses the same layout.
 */
public class Tube {

/**
 * This class has no reader case for SLOT_RESULT, RUN_RESULT or RUN_EXCEPTION, and no writer for
 * SLOT or RUN. Reading any of the first three fails as an unexpected type.
 */
static final byte CONFIRM=1, SLOT=2, SLOT_RESULT=3, RUN=4, RUN_RESULT=5, RUN_EXCEPTION=6,
	RESOURCE=7, RESOURCE_RESULT=8, RESOURCE_EXCEPTION=9, WRITE=10, WRITE_RESULT=11,
	WRITE_EXCEPTION=12, INVOKE=13, INVOKE_RESULT=14, INVOKE_EXCEPTION=15;

private final Logger mf_rLogger;
private final Crypt mf_rCrypt;
private final DataInputStream dis;
private final DataOutputStream dos;
/**
 * Transport copies this value on connect and compares it with 4 to choose the marshalling format
 * for invoke.
 */
public final byte mf_byteProtocol;

/** Negotiates the protocol (Link) and switches to the disguised streams (Crypt). */
public Tube(
		final Logger logger,
		final Socket socket
		) throws IOException {
	mf_rLogger=logger;
	// Building the Crypt does the negotiation on the socket. Both streams and the protocol byte
	// are taken from it once, and all later I/O goes through these two streams.
	mf_rCrypt=new Crypt(logger,socket);
	dis=mf_rCrypt.dis;
	dos=mf_rCrypt.dos;
	mf_byteProtocol=mf_rCrypt.getProtocol();
	if (mf_rLogger.tube) mf_rLogger.memorize(this);
	}

public SocketAddress getSocketAddress() {
	return mf_rCrypt.getSocketAddress();
	}

public void close() throws IOException {
	if (mf_rLogger.tube) mf_rLogger.tube(this,"close");
	mf_rCrypt.close();
	}

public String toString() {
	return "Tube("+getSocketAddress()+",protocol "+mf_byteProtocol+")";
	}

/* setup */
public void writeServerId(ID id) throws IOException {
	// writeUTF sends a two-byte length and then modified UTF-8, so an id whose encoding exceeds
	// 65535 bytes throws UTFDataFormatException.
	dos.writeUTF(id.toString());
	dos.flush();
	}
public int readTransportId() throws IOException {
	return dis.readInt();
	}
public void writeTransportId(int iTransportId) throws IOException {
	dos.writeInt(iTransportId);
	dos.flush();
	}
/**
 * Flushed at once because reconnect reads the peer's count right after writing this one; a
 * buffered count could leave the peer waiting for it while this side waits in readReceived.
 */
void writeReceived(int iReceived) throws IOException {
	if (mf_rLogger.tube) mf_rLogger.tube(this,"write received #"+iReceived);
	dos.writeInt(iReceived);
	dos.flush();
	}
int readReceived() throws IOException {
	int i=dis.readInt();
	if (mf_rLogger.tube) mf_rLogger.tube(this,"read received #"+i);
	return i;
	}

/* read */
private byte[] readBytes() throws IOException {
	// Any negative length decodes as null, and a zero length gives an empty array, which stays
	// distinct from null. readFully throws EOFException if the stream ends before the announced
	// length.
	int iLength=dis.readInt();
	if (iLength<0) return null;
	byte[] abyte=new byte[iLength];
	dis.readFully(abyte);
	return abyte;
	}

/**
 * Blocks until a type byte arrives. Java evaluates constructor arguments from left to right, so
 * argument order is wire order; for example, RUN reads count, slot and class loader, then the
 * roblet bytes.
 */
Data readPacket() throws IOException {
	byte byteType=dis.readByte();
	if (mf_rLogger.tube) mf_rLogger.tube(this,"read packet type "+byteType);
	switch (byteType) {
		case CONFIRM: return new ConfirmData(dis.readInt());
		// A SLOT packet has no fields beyond its type byte.
		case SLOT: return new SlotData();
		case RUN: return new RunData(dis.readInt(),dis.readInt(),dis.readInt(),readBytes());
		case RESOURCE: return new ResourceData(dis.readInt(),dis.readInt(),readBytes());
		case RESOURCE_RESULT: return new ResourceResultData(dis.readInt(),readBytes());
		case RESOURCE_EXCEPTION: return new ResourceExceptionData(dis.readInt(),readBytes());
		case WRITE: return new WriteData(dis.readInt(),dis.readInt(),readBytes());
		case WRITE_RESULT: return new WriteResultData(dis.readInt());
		case WRITE_EXCEPTION: return new WriteExceptionData(dis.readInt(),readBytes());
		case INVOKE: return new InvokeData(dis.readInt(),dis.readInt(),dis.readInt(),readBytes());
		case INVOKE_RESULT: return new InvokeResultData(dis.readInt(),readBytes());
		case INVOKE_EXCEPTION: return new InvokeExceptionData(dis.readInt(),readBytes());
		// Only the type byte has been consumed at this point, so the rest of that packet stays in
		// the stream and later reads would start in its middle.
		default: throw new IOException("Unexpected packet type "+byteType);
		}
	}

/* write */
private void writeBytes(byte[] abyte,int iOffset,int iLength) throws IOException {
	// For null only -1 is written and no bytes follow; offset and length are then ignored.
	if (abyte==null) {dos.writeInt(-1); return;}
	// The written length is iLength, not the array length, so a slice goes out; for example,
	// offset 2 and length 3 of a 10-byte array send the int 3 and then bytes 2 to 4.
	dos.writeInt(iLength);
	dos.write(abyte,iOffset,iLength);
	}
private void writeBytes(byte[] abyte) throws IOException {
	// A null array passes length 0, which the overload above never uses because it writes -1
	// first.
	writeBytes(abyte,0,abyte==null ? 0 : abyte.length);
	}
/**
 * Shared layout for every result and exception packet that carries bytes: type, count,
 * length-prefixed bytes, then a flush.
 */
private void writeCountBytes(byte byteType,int iCount,byte[] abyte) throws IOException {
	if (mf_rLogger.tube) mf_rLogger.tube(this,"write packet type "+byteType+" #"+iCount);
	dos.writeByte(byteType);
	dos.writeInt(iCount);
	writeBytes(abyte);
	dos.flush();
	}

/**
 * Type and confirm number only, with no log line.
 */
void writePacketConfirm(int iConfirm) throws IOException {
	dos.writeByte(CONFIRM);
	dos.writeInt(iConfirm);
	dos.flush();
	}
/**
 * Carries only the slot number, with no count.
 */
void writePacketSlotResult(int iSlot) throws IOException {
	if (mf_rLogger.tube) mf_rLogger.tube(this,"write slot result @"+iSlot);
	dos.writeByte(SLOT_RESULT);
	dos.writeInt(iSlot);
	dos.flush();
	}
void writePacketRunResult(int iCount,byte[] abyteObject) throws IOException {
	writeCountBytes(RUN_RESULT,iCount,abyteObject);
	}
void writePacketRunException(int iCount,byte[] abyteException) throws IOException {
	writeCountBytes(RUN_EXCEPTION,iCount,abyteException);
	}
/**
 * Field order is count, class loader, then name, which matches the RESOURCE case of readPacket.
 */
void writePacketResource(int iCount,int iClassLoader,byte[] abyteName) throws IOException {
	if (mf_rLogger.tube) mf_rLogger.tube(this,"write resource #"+iCount+" ?"+iClassLoader);
	dos.writeByte(RESOURCE);
	dos.writeInt(iCount);
	dos.writeInt(iClassLoader);
	writeBytes(abyteName);
	dos.flush();
	}
void writePacketResourceResult(int iCount,byte[] abyteResource) throws IOException {
	writeCountBytes(RESOURCE_RESULT,iCount,abyteResource);
	}
void writePacketResourceException(int iCount,byte[] abyteException) throws IOException {
	writeCountBytes(RESOURCE_EXCEPTION,iCount,abyteException);
	}
/**
 * Field order is count, slot, then the slice, which matches the WRITE case of readPacket.
 */
void writePacketWrite(int iCount,int iSlot,byte[] abyte,int iOffset,int iLength) throws IOException {
	if (mf_rLogger.tube) mf_rLogger.tube(this,"write write #"+iCount+" @"+iSlot);
	dos.writeByte(WRITE);
	dos.writeInt(iCount);
	dos.writeInt(iSlot);
	writeBytes(abyte,iOffset,iLength);
	dos.flush();
	}
/**
 * Only the count follows the type, and the reader builds WriteResultData from that single int.
 */
void writePacketWriteResult(int iCount) throws IOException {
	if (mf_rLogger.tube) mf_rLogger.tube(this,"write write result #"+iCount);
	dos.writeByte(WRITE_RESULT);
	dos.writeInt(iCount);
	dos.flush();
	}
void writePacketWriteException(int iCount,byte[] abyteException) throws IOException {
	writeCountBytes(WRITE_EXCEPTION,iCount,abyteException);
	}
/**
 * Field order is count, slot, class loader, then the invoke bytes, which matches the INVOKE case
 * of readPacket.
 */
void writePacketInvoke(int iCount,int iSlot,int iClassLoader,byte[] abyteInvoke) throws IOException {
	if (mf_rLogger.tube) mf_rLogger.tube(this,"write invoke #"+iCount+" @"+iSlot+" ?"+iClassLoader);
	dos.writeByte(INVOKE);
	dos.writeInt(iCount);
	dos.writeInt(iSlot);
	dos.writeInt(iClassLoader);
	writeBytes(abyteInvoke);
	dos.flush();
	}
void writePacketInvokeResult(int iCount,byte[] abyteObject) throws IOException {
	writeCountBytes(INVOKE_RESULT,iCount,abyteObject);
	}
void writePacketInvokeException(int iCount,byte[] abyteException) throws IOException {
	writeCountBytes(INVOKE_EXCEPTION,iCount,abyteException);
	}

/* what readPacket returns */
static class Data {
	}
static class ConfirmData extends Data {
	final int mf_iConfirm;
	ConfirmData(int iConfirm) {mf_iConfirm=iConfirm;}
	public String toString() {return "ConfirmData #"+mf_iConfirm;}
	}
static class SlotData extends Data {
	public String toString() {return "SlotData";}
	}
/**
 * The fields hold the values in wire order, and the roblet bytes may be null when the peer sent
 * length -1.
 */
static class RunData extends Data {
	final int mf_iCount, mf_iSlot, mf_iClassLoader;
	final byte[] mf_abyteRoblet;
	RunData(int iCount,int iSlot,int iClassLoader,byte[] abyteRoblet) {
		mf_iCount=iCount; mf_iSlot=iSlot; mf_iClassLoader=iClassLoader; mf_abyteRoblet=abyteRoblet;
		}
	public String toString() {return "RunData #"+mf_iCount+" @"+mf_iSlot+" ?"+mf_iClassLoader;}
	}
static class ResourceData extends Data {
	final int mf_iCount, mf_iClassLoader;
	final byte[] mf_abyteName;
	ResourceData(int iCount,int iClassLoader,byte[] abyteName) {
		mf_iCount=iCount; mf_iClassLoader=iClassLoader; mf_abyteName=abyteName;
		}
	public String toString() {return "ResourceData #"+mf_iCount+" ?"+mf_iClassLoader;}
	}
static class ResourceResultData extends Data {
	final int mf_iCount;
	final byte[] mf_abyteResource;
	ResourceResultData(int iCount,byte[] abyteResource) {mf_iCount=iCount; mf_abyteResource=abyteResource;}
	public String toString() {return "ResourceResultData #"+mf_iCount;}
	}
static class ResourceExceptionData extends Data {
	final int mf_iCount;
	final byte[] mf_abyteException;
	ResourceExceptionData(int iCount,byte[] abyteException) {mf_iCount=iCount; mf_abyteException=abyteException;}
	public String toString() {return "ResourceExceptionData #"+mf_iCount;}
	}
static class WriteData extends Data {
	final int mf_iCount, mf_iSlot;
	final byte[] mf_abyte;
	WriteData(int iCount,int iSlot,byte[] abyte) {mf_iCount=iCount; mf_iSlot=iSlot; mf_abyte=abyte;}
	public String toString() {return "WriteData #"+mf_iCount+" @"+mf_iSlot;}
	}
static class WriteResultData extends Data {
	final int mf_iCount;
	WriteResultData(int iCount) {mf_iCount=iCount;}
	public String toString() {return "WriteResultData #"+mf_iCount;}
	}
static class WriteExceptionData extends Data {
	final int mf_iCount;
	final byte[] mf_abyteException;
	WriteExceptionData(int iCount,byte[] abyteException) {mf_iCount=iCount; mf_abyteException=abyteException;}
	public String toString() {return "WriteExceptionData #"+mf_iCount;}
	}
static class InvokeData extends Data {
	final int mf_iCount, mf_iSlot, mf_iClassLoader;
	final byte[] mf_abyteInvoke;
	InvokeData(int iCount,int iSlot,int iClassLoader,byte[] abyteInvoke) {
		mf_iCount=iCount; mf_iSlot=iSlot; mf_iClassLoader=iClassLoader; mf_abyteInvoke=abyteInvoke;
		}
	public String toString() {return "InvokeData #"+mf_iCount+" @"+mf_iSlot+" ?"+mf_iClassLoader;}
	}
static class InvokeResultData extends Data {
	final int mf_iCount;
	final byte[] mf_abyteObject;
	InvokeResultData(int iCount,byte[] abyteObject) {mf_iCount=iCount; mf_abyteObject=abyteObject;}
	public String toString() {return "InvokeResultData #"+mf_iCount;}
	}
static class InvokeExceptionData extends Data {
	final int mf_iCount;
	final byte[] mf_abyteException;
	InvokeExceptionData(int iCount,byte[] abyteException) {mf_iCount=iCount; mf_abyteException=abyteException;}
	public String toString() {return "InvokeExceptionData #"+mf_iCount;}
	}

}
