/*
 * Starts a server with HaltModule on a free port and talks to it through Wire, which plays the
 * client's side byte by byte. Wire reads the server's five-byte offer and sends its answer bytes;
 * from then on every byte is inverted with XOR 0xFF in both directions. setup then exchanges the
 * server's ID for a transport number. After that, packets are a type byte, a count int and, for
 * most types, a length-prefixed body, and each packet received is confirmed with a type-1 packet
 * that carries a running number.
 */
package ixleNia.genControl.server.shell.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ixleNia.genControl.Server;
import ixleNia.genControl.client.server.ExecutionException;
import ixleNia.genControl.client.server.Invoke;
import ixleNia.genControl.client.server.OwnerException;
import ixleNia.genControl.modules.Module;
import ixleNia.genControl.modules.Slot;
import ixleNia.genControl.modules.Supervisor;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.unit.Remotes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.roblet.Roblet;
import org.roblet.Robot;
import org.roblet.Unit;

/**
 * The server's half of the wire, spoken to by hand from a plain socket: the handshake, the setup
 * exchange, confirm and resend after a reconnect, and the answers to run, write and invoke.
 */
public class WireTest {

private static Server ms_rServer;

@BeforeClass public static void start() throws Exception {
	System.setProperty("ixleNia.genControl.port","0");
	ms_rServer=new Server(new String[] {HaltModule.class.getName()});
	}

@AfterClass public static void end() throws Exception {
	ms_rServer.shutdown();
	ms_rServer.waitForEnd();
	}

/** A client's end of one connection, written byte by byte after the client's protocol classes. */
static class Wire {
	final Socket mf_rSocket;
	final DataInputStream dis;
	final DataOutputStream dos;
	int m_iReceived;
	final boolean mf_bPlain;
	Wire(int... aiAnswer) throws IOException {
		// The last answer byte decides whether bodies are marshalled plain: a 5 makes mf_bPlain
		// true, and a 3 makes it false.
		mf_bPlain=aiAnswer[aiAnswer.length-1]>=4;
		mf_rSocket=new Socket("127.0.0.1",ms_rServer.getPort());
		final InputStream is=new BufferedInputStream(mf_rSocket.getInputStream());
		final OutputStream os=new BufferedOutputStream(mf_rSocket.getOutputStream());
		// The first byte gives the length of the offer, and that many bytes follow.
		byte[] abyte=new byte[is.read()];
		for (int i=0;i<abyte.length;i++) abyte[i]=(byte)is.read();
		assertArrayEquals(new byte[] {5,4,3,2,1},abyte);
		for (int i : aiAnswer) os.write(i);
		os.flush();
		dis=new DataInputStream(new FilterInputStream(is) {
			// XOR with 0xFF inverts each byte. A -1 for end of stream is passed on unchanged, so
			// readers still see the end.
			public int read() throws IOException {int i=in.read(); return i<0 ? i : i^0xFF;}
			// The bulk read must invert too, because DataInputStream.readFully goes through it.
			public int read(byte[] b,int off,int len) throws IOException {
				int n=in.read(b,off,len);
				for (int i=0;i<n;i++) b[off+i]^=0xFF;
				return n;
				}
			});
		dos=new DataOutputStream(new FilterOutputStream(os) {
			// Only the single-byte write is overridden. FilterOutputStream's bulk write calls it
			// for each byte, so every byte is still inverted.
			public void write(int i) throws IOException {out.write(i^0xFF);}
			});
		}
	int setup(int iTransport) throws IOException {
		// The server sends its ID first. The client answers with a transport number, 0 for a new
		// one or an earlier number to resume. The server replies with the number it took, or -1
		// when it does not know the number given.
		assertEquals(ms_rServer.getID().toString(),dis.readUTF());
		dos.writeInt(iTransport);
		dos.flush();
		return dis.readInt();
		}
	/** Reads the next packet but confirms: type, count and bytes; confirms it if bConfirm. */
	Object[] read(boolean bConfirm) throws Exception {
		// Packets of type 1 carry only an int and are skipped.
		int iType;
		while ((iType=dis.readByte())==1) dis.readInt();
		int iCount=dis.readInt();
		byte[] abyte=null;
		// Types 3 and 11 have no body.
		if (iType!=3 && iType!=11) {
			abyte=new byte[dis.readInt()];
			dis.readFully(abyte);
			}
		if (bConfirm) {
			dos.writeByte(1);
			// m_iReceived counts the packets this Wire has confirmed, so the first confirmation
			// sends 1. read(false) leaves the count unchanged.
			dos.writeInt(++m_iReceived);
			dos.flush();
			}
		return new Object[] {iType,iCount,abyte};
		}
	int getSlot() throws Exception {
		// A lone type-2 byte asks for a slot. The answer is a type-3 packet whose count field
		// holds the slot number.
		dos.writeByte(2);
		dos.flush();
		Object[] ao=read(true);
		assertEquals(3,ao[0]);
		return (Integer)ao[1];
		}
	void send(int iType,int iCount,int iSlot,boolean bClassLoader,Object o) throws IOException {
		byte[] abyte=Convert.object2bytes_marshalled(o,mf_bPlain);
		dos.writeByte(iType);
		dos.writeInt(iCount);
		dos.writeInt(iSlot);
		// The packets sent with bClassLoader set carry an extra int 0 between the slot and the
		// length.
		if (bClassLoader) dos.writeInt(0);
		dos.writeInt(abyte.length);
		dos.write(abyte);
		dos.flush();
		}
	Object answer(int iType,int iCount) throws Exception {
		Object[] ao=read(true);
		assertEquals(iType,ao[0]);
		assertEquals(iCount,ao[1]);
		return decode(ao);
		}
	Object decode(Object[] ao) throws Exception {
		// Decodes with the client-side Convert, as a client would, using the same plain flag.
		return ixleNia.genControl.client.server.Convert.bytes2object_marshalled((byte[])ao[2],mf_bPlain,null);
		}
	}

public static class Doubling implements Roblet, Serializable {
	final int mf_i;
	Doubling(int i) {mf_i=i;}
	public Object execute(Robot robot) {return 2*mf_i;}
	}

@Test public void handshakeTakesTheClientsChoiceAfterNoOps() throws Exception {
	// The two zero bytes before the 3 are accepted, and the setup that follows must hand out a new
	// transport number.
	Wire wire=new Wire(0,0,3);
	assertTrue(wire.setup(0)>0);
	wire.send(4,0,wire.getSlot(),true,new Doubling(21));
	// 21 doubled comes back as 42, in a type-5 packet with the run's count 0.
	assertEquals(42,wire.answer(5,0));
	// Seven zeros before the choice, or a choice of 9, end the connection: the first read after
	// the handshake hits end of stream.
	assertEquals(-1,new Wire(0,0,0,0,0,0,0,5).dis.read());
	assertEquals(-1,new Wire(9).dis.read());
	}

@Test public void unconfirmedAnswerIsResentAfterReconnect() throws Exception {
	Wire wire=new Wire(5);
	int iTransport=wire.setup(0);
	assertTrue(iTransport>0);
	wire.dos.writeByte(2);
	wire.dos.flush();
	// The slot answer is read but not confirmed, then the socket is closed, so the server still
	// holds the answer as unconfirmed.
	Object[] ao=wire.read(false);
	wire.mf_rSocket.close();
	Wire again=new Wire(5);
	// Resuming with the earlier number gives the same number back.
	assertEquals(iTransport,again.setup(iTransport));
	// After the resume the server sends an int, here 1, and the client answers with an int, 0,
	// before the unconfirmed packet arrives again.
	assertEquals(1,again.dis.readInt());
	again.dos.writeInt(0);
	again.dos.flush();
	// The resent packet carries the same slot number, and a new request then gets a different one.
	assertEquals(ao[1],again.read(true)[1]);
	assertNotEquals(ao[1],again.getSlot());
	Wire unknown=new Wire(5);
	// An unknown transport number is answered with -1, and then the connection closes.
	assertEquals(-1,unknown.setup(iTransport+1000));
	assertEquals(-1,unknown.dis.read());
	}

@Test public void failedWriteIsAnsweredWithWriteException() throws Exception {
	Wire wire=new Wire(5);
	wire.setup(0);
	// Written by hand: type 10, count 0, slot -7, and a body of length 1 holding the byte 42. The
	// server answers with a type-12 packet of the same count that holds an exception.
	wire.dos.writeByte(10);
	wire.dos.writeInt(0);
	wire.dos.writeInt(-7);
	wire.dos.writeInt(1);
	wire.dos.writeByte(42);
	wire.dos.flush();
	Object[] ao=wire.read(true);
	assertEquals(12,ao[0]);
	assertEquals(0,ao[1]);
	assertTrue(Convert.bytes2exception((byte[])ao[2]) instanceof Exception);
	}

public static class Throwing implements Roblet, Serializable {
	public Object execute(Robot robot) {throw new IllegalStateException("thrown");}
	}

public static class Halted implements Roblet, Serializable {
	public Object execute(Robot robot) throws Exception {
		robot.getUnit(HaltUnit.class);
		Thread.sleep(10000);
		return null;
		}
	}

public interface HaltUnit extends Unit {}

/** Halts the slot of any roblet that asks it for a HaltUnit, as a module may. */
public static class HaltModule implements Module {
	public void moduleInit(Supervisor supervisor,Use use) {}
	public void moduleDone() {}
	public Unit getUnit(Class clazz) {return null;}
	public Unit getUnit4Slot(Class clazz,Use use,Slot slot) {
		if (clazz!=HaltUnit.class) return null;
		// The slot is halted from inside the roblet's own getUnit call. WireTest expects that run
		// to be answered with an OwnerException rather than to wait out the roblet's 10 s sleep.
		slot.halt();
		return new HaltUnit() {};
		}
	public boolean resetUnit4Slot(Unit unit) {return unit instanceof HaltUnit;}
	}

@Test public void robletsThrowGivesExecutionExceptionAndAForcedHaltOwnerException() throws Exception {
	Wire wire=new Wire(5);
	wire.setup(0);
	int iSlot=wire.getSlot();
	wire.send(4,0,iSlot,true,new Throwing());
	// A throw in the roblet comes back as a type-6 packet whose body is an ExecutionException,
	// with the thrown exception as its cause.
	Exception e=(Exception)wire.answer(6,0);
	assertTrue(e instanceof ExecutionException);
	assertEquals("thrown",e.getCause().getMessage());
	// Count 1 is used for the second run on this Wire. The halted run also comes back as type 6,
	// but with an OwnerException.
	wire.send(4,1,wire.getSlot(),true,new Halted());
	assertTrue(wire.answer(6,1) instanceof OwnerException);
	}

public interface Calc {
	String f(int i);
	String f(Integer i);
	String f(String s);
	}

public static class CalcImpl implements Calc {
	public String f(int i) {return "int "+i;}
	public String f(Integer i) {return "Integer "+i;}
	public String f(String s) {throw new IllegalArgumentException(s);}
	}

public static class Offering implements Roblet, Serializable {
	public Object execute(Robot robot) throws Exception {
		((Remotes)robot.getUnit(Remotes.class)).offer(new CalcImpl());
		// The sleep keeps CalcImpl offered for all the invokes in the test.
		Thread.sleep(10000);
		return null;
		}
	}

@Test public void invokeFindsTheMethodByNameAndTypeNames() throws Exception {
	Wire wire=new Wire(5);
	wire.setup(0);
	int iSlot=wire.getSlot();
	wire.send(4,0,iSlot,true,new Offering());
	String strCalc=Calc.class.getName();
	Object[] ao;
	int iCount=0;
	do { // until the roblet has offered
		Thread.sleep(20);
		// Each try uses a new count. While the Calc is not yet offered the answer is type 15, and
		// the loop gives up after 100 tries.
		wire.send(13,iCount,iSlot,true,new Invoke(strCalc,"f",new String[] {"int"},new Object[] {7}));
		ao=wire.read(true);
		assertEquals(iCount++,ao[1]);
		} while ((Integer)ao[0]==15 && iCount<100);
	// The type name "int" picks f(int), so the answer is "int 7". "java.lang.Integer" below picks
	// f(Integer) for the same 7.
	assertEquals("int 7",wire.decode(ao));
	wire.send(13,iCount,iSlot,true,new Invoke(strCalc,"f",new String[] {"java.lang.Integer"},new Object[] {7}));
	assertEquals("Integer 7",wire.answer(14,iCount++));
	// No f takes a Long, so the lookup fails with "Method not found" as a type-15 answer.
	wire.send(13,iCount,iSlot,true,new Invoke(strCalc,"f",new String[] {"java.lang.Long"},new Object[] {7L}));
	assertEquals("Method not found",((Exception)wire.answer(15,iCount++)).getMessage());
	wire.send(13,iCount,iSlot,true,new Invoke(strCalc,"f",new String[] {"java.lang.String"},new Object[] {"x"}));
	// An exception that f(String) throws itself also comes back as type 15, decoded to the
	// IllegalArgumentException.
	assertTrue(wire.answer(15,iCount++) instanceof IllegalArgumentException);
	}

}
