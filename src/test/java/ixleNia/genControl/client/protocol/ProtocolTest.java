/*
 * Each test plays the server on a local ServerSocket while the client's blocking call runs on the
 * executor, then reads and writes raw bytes and checks both what the client sent and what its call
 * returns. The helpers build on each other: accept does the handshake and wraps the socket in XOR
 * streams, setup trades the server id and transport id, connect joins both, and slot drives one
 * slot request to its answer. The socket and the in and out streams are instance state replaced by
 * every accept, so a reconnect needs accept before they are used again.
 */
package ixleNia.genControl.client.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.ClientException;
import ixleNia.genControl.client.Server;
import ixleNia.genControl.client.Slot;
import ixleNia.genControl.client.server.Invoke;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.roblet.Roblet;
import org.roblet.Robot;

/**
 * The client's half of the wire protocol against a server written here byte by byte after the
 * server's own protocol classes (server/shell/connect and server/shell/protocol): handshake,
 * setup, framing, confirms, resource answers, resend after a reconnect, and the failure when the
 * server lost the transport.
 */
public class ProtocolTest {

	/**
	 * A roblet whose execute returns its field plus one; the tests only check that it travels
	 * serialized and that its class file is asked for, the result 42 being written by the test
	 * itself.
	 */
	public static class Add implements Roblet, Serializable {
		private static final long serialVersionUID = 1L;
		final int mf_i;
		Add(int i) { mf_i = i; }
		public Object execute(Robot robot) { return mf_i + 1; }
	}

	/**
	 * A cached pool gives each blocking client call its own thread while the test thread answers
	 * as the server; shutdownNow in tearDown interrupts any still waiting.
	 */
	private final ExecutorService mf_rExecutor = Executors.newCachedThreadPool();
	private final ServerSocket mf_rServerSocket;
	private Socket m_rSocket;
	private DataInputStream in;
	private DataOutputStream out;

	public ProtocolTest() throws IOException {
		// Port 0 binds any free port; the tests read it back with getLocalPort.
		mf_rServerSocket = new ServerSocket(0);
	}

	@After
	public void tearDown() throws IOException {
		mf_rServerSocket.close();
		mf_rExecutor.shutdownNow();
	}

	/** Accepts a connection, offers the protocols, returns the client's choice and goes XORed. */
	private int accept(byte... abyteOffer) throws IOException {
		m_rSocket = mf_rServerSocket.accept();
		// A 20-second read timeout turns a client that sends nothing into an exception rather than
		// a hung test.
		m_rSocket.setSoTimeout(20000);
		OutputStream rawOut = m_rSocket.getOutputStream();
		// The offer is a count byte followed by the protocol numbers, so offering 3, 2, 1 sends 3,
		// 3, 2, 1.
		rawOut.write(abyteOffer.length);
		rawOut.write(abyteOffer);
		rawOut.flush();
		// The choice is read from the raw stream before the wrappers exist, so only the bytes
		// after it are XORed.
		int iChoice = m_rSocket.getInputStream().read();
		in = new DataInputStream(new FilterInputStream(m_rSocket.getInputStream()) {
			public int read() throws IOException {
				int i = super.read();
				// End of stream (-1) passes through; any data byte is flipped, e.g. 0x00 becomes
				// 0xFF.
				return i < 0 ? i : i ^ 0xFF;
			}
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				// Only the n bytes actually read are flipped; an n of -1 skips the loop.
				for (int i = 0; i < n; i++) b[off + i] ^= 0xFF;
				return n;
			}
		});
		out = new DataOutputStream(new FilterOutputStream(m_rSocket.getOutputStream()) {
			public void write(int i) throws IOException {
				// Only write(int) is overridden; FilterOutputStream's array writes go through it
				// byte by byte, so everything DataOutputStream writes is XORed too.
				super.write(i ^ 0xFF);
			}
		});
		return iChoice;
	}

	/** The setup after the handshake; returns the transport id the client sent. */
	private int setup(int iTransport) throws IOException {
		// The server id goes first; the client then answers with its transport id, 0 on a first
		// connect and the id it got before on a reconnect.
		out.writeUTF("test-server-id");
		out.flush();
		int iAsked = in.readInt();
		// The id the server assigns: the tests give 1, and -1 to make the client's waiting call
		// fail.
		out.writeInt(iTransport);
		out.flush();
		return iAsked;
	}

	private byte[] readBytes() throws IOException {
		// A 4-byte length, then exactly that many bytes; readFully throws EOFException if the
		// stream ends early.
		byte[] abyte = new byte[in.readInt()];
		in.readFully(abyte);
		return abyte;
	}

	/** Type, count, then the ints and a byte[] as length and bytes. */
	private void writePacket(int iType, int iCount, byte[] abyte, int... ai) throws IOException {
		// After type and count come the extra ints, then the length and bytes, so writePacket(10,
		// 0, {'h','i'}, 7) sends 10, 0, 7, 2, 'h', 'i'.
		out.writeByte(iType);
		out.writeInt(iCount);
		for (int i : ai) out.writeInt(i);
		out.writeInt(abyte.length);
		out.write(abyte);
		out.flush();
	}

	private void confirm(int i) throws IOException {
		// A confirm is type 1 followed by the counter it acknowledges.
		out.writeByte(1);
		out.writeInt(i);
		out.flush();
	}

	private void expectConfirm(int i) throws IOException {
		assertEquals(1, in.readByte());
		assertEquals(i, in.readInt());
	}

	private <T> Future<T> submit(Callable<T> callable) {
		return mf_rExecutor.submit(callable);
	}

	private Server connect() throws Exception {
		final int iPort = mf_rServerSocket.getLocalPort();
		// getServer blocks until handshake and setup are done, so it runs on the executor while
		// this thread answers both.
		Future<Server> server = submit(() -> new Client().getServer("127.0.0.1:" + iPort));
		// With 5 down to 1 offered, the client must choose 5.
		assertEquals(5, accept((byte) 5, (byte) 4, (byte) 3, (byte) 2, (byte) 1));
		// A new client sends transport id 0; the server hands it 1.
		assertEquals(0, setup(1));
		return server.get(20, TimeUnit.SECONDS);
	}

	private Slot slot(Server server, int iSlot, int iConfirm) throws Exception {
		Future<Slot> slot = submit(server::getSlot);
		// The slot request is type 2; the server confirms it and answers with type 3 carrying the
		// slot number, which the returned Slot then shows.
		assertEquals(2, in.readByte());
		confirm(iConfirm);
		out.writeByte(3);
		out.writeInt(iSlot);
		out.flush();
		return slot.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void handshakeTakesTheHighestKnownProtocol() throws Exception {
		final int iPort = mf_rServerSocket.getLocalPort();
		submit(() -> new Client().getServer("127.0.0.1:" + iPort));
		// Offered 3, 2, 1 the client takes 3; offered 7, 5, 4 it takes 5, so 7 is not among the
		// protocols it accepts.
		assertEquals(3, accept((byte) 3, (byte) 2, (byte) 1));
		// Closes the first connection before the next accept replaces m_rSocket.
		m_rSocket.close();
		submit(() -> new Client().getServer("127.0.0.1:" + iPort));
		assertEquals(5, accept((byte) 7, (byte) 5, (byte) 4));
	}

	/** A slot, then a run whose roblet class the server asks the client for, byte by byte. */
	@Test
	public void runAnswersTheResourceRequestAndGetsTheResult() throws Exception {
		Server server = connect();
		final Slot slot = slot(server, 7, 1);
		// The client confirms the server's first packet, the slot answer, with counter 1.
		expectConfirm(1);
		Future<Object> result = submit(() -> slot.run(new Add(41)));
		// The run packet: type 4, counter 0, slot 7, a class loader id of at least 1, then the
		// serialized roblet.
		assertEquals(4, in.readByte());
		assertEquals(0, in.readInt());
		assertEquals(7, in.readInt());
		int iClassLoader = in.readInt();
		assertTrue(iClassLoader >= 1);
		Object roblet = new ObjectInputStream(new ByteArrayInputStream(readBytes())).readObject();
		assertEquals(41, ((Add) roblet).mf_i);
		confirm(2);
		String strName = Add.class.getName().replace('.', '/') + ".class";
		// The server asks for the roblet's class file by its resource path as UTF-8, naming the
		// loader id the run packet carried; the client confirms it with counter 2.
		writePacket(7, 0, strName.getBytes("utf-8"), iClassLoader);
		expectConfirm(2);
		// The answer is type 8 with the request's counter 0 and the class file bytes, compared
		// with the copy on the test's own class path.
		assertEquals(8, in.readByte());
		assertEquals(0, in.readInt());
		assertArrayEquals(Add.class.getClassLoader().getResourceAsStream(strName).readAllBytes(), readBytes());
		confirm(3);
		// Type 5 carries the result; the run call returns this 42, not a value computed here.
		writePacket(5, 0, serialize(42));
		assertEquals(42, result.get(20, TimeUnit.SECONDS));
	}

	public interface Echo {
		String echo(String s);
	}

	private static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		oos.writeObject(o);
		oos.close();
		return bytes.toByteArray();
	}

	/**
	 * Streams and calls in the layout: the server's write goes into the slot's input stream and,
	 * once it is closed, gets a write exception; an offered object answers an invoke, and after
	 * revokeRemote the invoke gets an exception.
	 */
	@Test
	public void writesAndInvokesAreAnswered() throws Exception {
		Server server = connect();
		Slot slot = slot(server, 7, 1);
		expectConfirm(1);
		// Type 10 writes bytes into slot 7's input stream; the client confirms it with counter 2
		// and answers type 11 with the write's counter 0.
		writePacket(10, 0, new byte[] {'h', 'i'}, 7);
		assertEquals('h', slot.getInputStream().read());
		assertEquals('i', slot.getInputStream().read());
		expectConfirm(2);
		assertEquals(11, in.readByte());
		assertEquals(0, in.readInt());
		slot.getInputStream().close();
		// Once the input stream is closed, a write with counter 1 is answered with type 12 and a
		// serialized IOException.
		writePacket(10, 1, new byte[] {'x'}, 7);
		expectConfirm(3);
		assertEquals(12, in.readByte());
		assertEquals(1, in.readInt());
		Object e = new ObjectInputStream(new ByteArrayInputStream(readBytes())).readObject();
		assertTrue(e instanceof IOException);

		Echo echo = s -> s + s;
		slot.offerRemote(echo);
		// The invoke names the interface, method and parameter types as strings, with "ab" as
		// argument; it is sent with the ints 7 and 0.
		byte[] invoke = serialize(new Invoke(Echo.class.getName(), "echo", new String[] {String.class.getName()}, new Object[] {"ab"}));
		writePacket(13, 0, invoke, 7, 0);
		expectConfirm(4);
		// Type 14 returns the call's result, "ab" doubled to "abab".
		assertEquals(14, in.readByte());
		assertEquals(0, in.readInt());
		assertEquals("abab", new ObjectInputStream(new ByteArrayInputStream(readBytes())).readObject());
		slot.revokeRemote(echo);
		writePacket(13, 1, invoke, 7, 0);
		expectConfirm(5);
		// After revokeRemote the same invoke, now counter 1, is answered with type 15.
		assertEquals(15, in.readByte());
		assertEquals(1, in.readInt());
	}

	/** A slot request the server never confirmed is sent again on the new connection. */
	@Test
	public void reconnectResendsWhatWasNotConfirmed() throws Exception {
		Server server = connect();
		Slot slot = slot(server, 3, 1);
		expectConfirm(1);
		// This second request is sent but not confirmed before the socket closes.
		Future<Slot> second = submit(server::getSlot);
		assertEquals(2, in.readByte());
		m_rSocket.close();
		assertEquals(5, accept((byte) 5, (byte) 4, (byte) 3, (byte) 2, (byte) 1));
		// On reconnect the client sends back the transport id 1 it got before.
		assertEquals(1, setup(1));
		// The server sends 1 and the client answers 1; after that the unconfirmed type 2 request
		// comes again.
		out.writeInt(1);
		out.flush();
		assertEquals(1, in.readInt());
		assertEquals(2, in.readByte());
		confirm(2);
		out.writeByte(3);
		out.writeInt(4);
		out.flush();
		// The resent request gets slot 4, while the first Slot keeps slot 3.
		assertEquals("Slot @4 on " + server, second.get(20, TimeUnit.SECONDS).toString());
		assertEquals("Slot @3 on " + server, slot.toString());
	}

	/** A server that answers -1 to the transport id lost the state: the waiting call fails. */
	@Test
	public void lostTransportFailsTheWaitingCall() throws Exception {
		Server server = connect();
		Future<Slot> slot = submit(server::getSlot);
		assertEquals(2, in.readByte());
		m_rSocket.close();
		accept((byte) 5);
		// The server answers -1 to the transport id the client sent back; the pending getSlot then
		// ends in an ExecutionException whose cause is a ClientException.
		assertEquals(1, setup(-1));
		m_rSocket.close();
		try {
			slot.get(20, TimeUnit.SECONDS);
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof ClientException);
		}
	}

	@Test(timeout = 20000)
	public void noServerGivesAnException() throws Exception {
		int iPort = mf_rServerSocket.getLocalPort();
		// Closing the listening socket first leaves no one on the port, so the connect fails with
		// an IOException as the ClientException's cause.
		mf_rServerSocket.close();
		try {
			new Client().getServer("127.0.0.1:" + iPort);
			fail();
		} catch (ClientException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
	}
}
