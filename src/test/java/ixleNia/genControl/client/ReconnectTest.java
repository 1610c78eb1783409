/*
 * Runs a Server in this JVM and puts a Forwarder between it and a Client, so the test can stop the
 * server's answers and then close every connection while a slot request is still waiting. For each
 * accepted connection the Forwarder opens one to the server and starts two copy threads; only the
 * copy from the server to the client honours the m_bHold flag. The test gets one slot, holds the
 * answers, asks for a second slot on an executor thread, drops the connections and expects that
 * request to end with a new slot that runs a roblet.
 */
package ixleNia.genControl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A real client and a real server with a forwarder between them that can hold back the server's
 * bytes and drop the connection: the client connects again and gets the answer it was waiting
 * for.
 */
public class ReconnectTest {

	/** Forwards each connection to the server; drop() closes every connection so far. */
	static class Forwarder extends Thread {
		/**
		 * Bound in the field initializer, before the constructor's start(), so its local port can
		 * be read as soon as the Forwarder exists.
		 */
		final ServerSocket mf_rServerSocket = new ServerSocket(0);
		final int mf_iTarget;
		final ArrayList<Socket> mf_rSockets = new ArrayList<Socket>();
		/**
		 * Volatile because the test thread sets it while the copy threads read it in their loop.
		 */
		volatile boolean m_bHold;

		Forwarder(int iTarget) throws Exception {
			mf_iTarget = iTarget;
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				while (true) {
					Socket client = mf_rServerSocket.accept();
					// One server connection per client connection, to the target port on the local
					// host.
					Socket server = new Socket("127.0.0.1", mf_iTarget);
					synchronized (mf_rSockets) {
						// Both sockets are recorded so drop() can close them.
						mf_rSockets.add(client);
						mf_rSockets.add(server);
					}
					// Client-to-server bytes are never held, so the slot request still reaches the
					// server while the answer is held back.
					pump(client, server, false);
					pump(server, client, true);
				}
			} catch (Exception e) {
				// server socket closed
			}
		}

		void pump(final Socket from, final Socket to, final boolean bHoldable) {
			Thread thread = new Thread() {
				public void run() {
					try {
						InputStream in = from.getInputStream();
						OutputStream out = to.getOutputStream();
						byte[] abyte = new byte[4096];
						while (true) {
							while (bHoldable && m_bHold) Thread.sleep(10);
							// A negative count is end of stream: the peer closed its side.
							int n = in.read(abyte);
							if (n < 0) break;
							out.write(abyte, 0, n);
						}
					} catch (Exception e) {
						// dropped
					}
					// Closing both sockets makes the copy in the other direction fail and end as
					// well.
					try { from.close(); to.close(); } catch (Exception e) { }
				}
			};
			thread.setDaemon(true);
			thread.start();
		}

		void drop() throws Exception {
			synchronized (mf_rSockets) {
				// Closing the sockets ends the copy threads of every connection made so far; the
				// cleared list keeps only connections made after the drop.
				for (Socket socket : mf_rSockets) socket.close();
				mf_rSockets.clear();
			}
			// Lets the held copy thread leave its sleep loop; its next read fails on the closed
			// socket, and connections made after the drop pass their bytes at once.
			m_bHold = false;
		}
	}

	@Test
	public void slotRequestIsAnsweredAfterTheConnectionDropped() throws Exception {
		System.setProperty("ixleNia.genControl.port", "0");
		ixleNia.genControl.Server runtime = new ixleNia.genControl.Server(new String[0]);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// Every connection to the forwarder's port is passed on to the runtime's port.
			Forwarder forwarder = new Forwarder(runtime.getPort());
			Client client = new Client();
			final Server server = client.getServer("127.0.0.1:" + forwarder.mf_rServerSocket.getLocalPort());
			// the same server under another address is the same Server (the server's ID)
			assertSame(server, client.getServer("127.0.0.1:" + runtime.getPort()));
			// The first slot, fetched while bytes still flow both ways.
			Slot slot = server.getSlot();

			forwarder.m_bHold = true;
			// The request runs on the executor's thread because its answer is held back and the
			// call cannot return yet.
			Future<Slot> pending = executor.submit(server::getSlot);
			// Gives the request half a second to reach the server before the connections are
			// closed.
			Thread.sleep(500);
			forwarder.drop();
			// Waits up to 30 seconds for the client to connect again and return a slot.
			Slot after = pending.get(30, TimeUnit.SECONDS);
			// The slot after the drop differs from the first one, as their toString() shows.
			assertNotEquals(slot.toString(), after.toString());
			// The new slot still runs a roblet: ProbeLikeRoblet always returns 7.
			assertEquals(7, after.run(new ProbeLikeRoblet()));
		} finally {
			// Stops the executor, then shuts the server down and waits for its end, even when an
			// assertion failed.
			executor.shutdownNow();
			runtime.shutdown();
			runtime.waitForEnd();
		}
	}

	public static class ProbeLikeRoblet implements org.roblet.Roblet, java.io.Serializable {
		private static final long serialVersionUID = 1L;
		public Object execute(org.roblet.Robot robot) { return 7; }
	}
}
