/*
 * Starts a directory server in this JVM and a client whose directories log goes to a captured
 * standard error, then runs a roblet on the directory server that registers a name for three
 * seconds. The client's nominee listener must first hear that name added and then removed, and the
 * captured log must hold lines from the far roblet. Once the listener is removed, the client's
 * multicast threads and any thread ending in "-life" must end.
 */
package ixleNia.genControl.client.gM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ixleNia.genControl.Server;
import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.Nominee;
import ixleNia.genControl.client.NomineeListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.roblet.Roblet;
import org.roblet.Robot;
import org.roblet.directory.unit.Directory4ServerUnit;

public class FarTest {
	/** Registers a name at the directory server while it runs (three seconds). */
	public static class NameRoblet implements Roblet, Serializable {
		public Object execute(Robot robot) throws InterruptedException {
			((Directory4ServerUnit) robot.getUnit(Directory4ServerUnit.class)).setName("127.0.0.1:26099");
			Thread.sleep(3000);
			return null;
		}
	}

	@Test(timeout = 120000)
	public void namesComeThroughTheFarRobletAtTheDirectoryServer() throws Exception {
		// Port 0 lets the server take any free port, so its name, not a fixed number, is used to
		// reach it.
		System.setProperty("ixleNia.genControl.port", "0");
		System.setProperty("ixleNia.genMediator.httpd.port", "26098");
		final Server directory = new Server(new String[] {"ixleNia.genMediator.Main"});
		try {
			final LinkedBlockingQueue<String> rQueue = new LinkedBlockingQueue<String>();
			// The client's directories log (on standard error) shows what the far roblet logs.
			ByteArrayOutputStream rErr = new ByteArrayOutputStream();
			PrintStream rPrintStream = System.err;
			// The log property is set only around this constructor, so only this client is made
			// with the directories log, and it writes into rErr; the second Client made below is
			// created after the property is cleared.
			System.setErr(new PrintStream(rErr, true));
			System.setProperty("ixleNia.genControl.client.log", "directories");
			Client client = new Client();
			System.clearProperty("ixleNia.genControl.client.log");
			NomineeListener nomineeListener = new NomineeListener() {
				// The directory server lists its own name too.
				public void addedNominee(Nominee nominee) {
					if (!nominee.mf_strName.equals(directory.getName())) {
						rQueue.add("added " + nominee.mf_strName);
					}
				}

				public void removedNominee(Nominee nominee) {
					rQueue.add("removed " + nominee.mf_strName);
				}
			};
			client.addListener(nomineeListener);
			// A second Client runs the roblet on the directory server, so the listening client
			// learns of the name only through its nominee listener.
			new Client().getServer(directory.getName()).getSlot().run(new NameRoblet());
			// poll gives null after 60 seconds, which fails assertEquals; the added event must
			// come before the removed one.
			assertEquals("added 127.0.0.1:26099", rQueue.poll(60, TimeUnit.SECONDS));
			assertEquals("removed 127.0.0.1:26099", rQueue.poll(60, TimeUnit.SECONDS));
			// The real standard error is put back before the assertion, so a failure message is
			// still shown.
			System.setErr(rPrintStream);
			assertTrue(rErr.toString().contains("FAR: roblet-"));

			// Without listeners the client ends its directory discovery and its threads, the far
			// roblet's life thread too.
			client.removeListener(nomineeListener);
			Thread[] aThread = new Thread[100];
			// enumerate returns how many of the 100 slots it filled; the loop goes from the last
			// of them down to the first.
			for (int i = client.mf_rThreadGroup.enumerate(aThread) - 1; i >= 0; i--) {
				if (aThread[i].getName().startsWith("multicast") || aThread[i].getName().endsWith("-life")) {
					// Each matching thread gets up to ten seconds to end; the thread's name in the
					// assertion tells which one still runs.
					aThread[i].join(10000);
					assertFalse(aThread[i].getName(), aThread[i].isAlive());
				}
			}
		} finally {
			directory.shutdown();
		}
	}
}
