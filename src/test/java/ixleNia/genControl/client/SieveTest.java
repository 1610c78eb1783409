package ixleNia.genControl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ixleNia.genControl.client.server.Slots;
import ixleNia.genControl.client.util.jini.Lookup;

import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.lookup.entry.Comment;

import org.junit.After;
import org.junit.Test;

public class SieveTest {
	private final ArrayList<ixleNia.genControl.Server> mf_rList_Server = new ArrayList<ixleNia.genControl.Server>();

	@After
	public void shutdown() {
		for (ixleNia.genControl.Server server : mf_rList_Server) {
			server.shutdown();
		}
	}

	private ixleNia.genControl.Server start(String... astrModule) throws Exception {
		System.setProperty("ixleNia.genControl.port", "0");
		ixleNia.genControl.Server server = new ixleNia.genControl.Server(astrModule);
		mf_rList_Server.add(server);
		return server;
	}

	/** Hears the Sieve: "added <server>" and "removed <server>" in the order they come. */
	static class Recorder implements ServerListener {
		private final LinkedBlockingQueue<String> mf_rQueue = new LinkedBlockingQueue<String>();

		public void addedServer(Server server) {
			mf_rQueue.add("added " + server.hashCode());
		}

		public void removedServer(Server server) {
			mf_rQueue.add("removed " + server.hashCode());
		}

		/** The next calls, in any order; then none within the given time. */
		void expect(long lMillis, String... astrCall) throws InterruptedException {
			HashSet<String> rHashSet = new HashSet<String>();
			for (int i = 0; i < astrCall.length; i++) {
				rHashSet.add(mf_rQueue.poll(60, TimeUnit.SECONDS));
			}
			assertEquals(new HashSet<String>(Arrays.asList(astrCall)), rHashSet);
			assertNull(mf_rQueue.poll(lMillis, TimeUnit.MILLISECONDS));
		}
	}

	/** Waits until the Sieve's lookup and probe threads have ended. */
	private static void settle(Client client) throws InterruptedException {
		for (;;) {
			Thread[] aThread = new Thread[100];
			int iCount = client.mf_rThreadGroup.enumerate(aThread);
			boolean bBusy = false;
			for (int i = 0; i < iCount; i++) {
				bBusy = bBusy || aThread[i].getName().startsWith("sieve-");
			}
			if (!bBusy) {
				return;
			}
			Thread.sleep(50);
		}
	}

	/** Slots that another program published, with no name as its first entry. */
	static class OtherSlots implements Slots, Serializable {
		public int getSlot() {
			return 0;
		}

		public Object run(int iSlot, org.roblet.Roblet roblet) {
			return null;
		}
	}

	@Test(timeout = 180000)
	public void sieveReportsTheServerWithTheUnitFromTheLookupService() throws Exception {
		Lookup lookup = new Lookup();
		try {
			((ServiceRegistrar) lookup.getServiceProxy()).register(new ServiceItem(null, new OtherSlots(), new Entry[] {new Comment("other")}), Lease.FOREVER);
			ixleNia.genControl.Server marked = start(MarkModule.class.getName());
			start();
			Client client = new Client();
			Server server = client.getServer(marked.getName());
			Recorder recorder = new Recorder();
			new Sieve(client).addListener(recorder, new Class<?>[][] {{MarkModule.Mark.class}});
			recorder.expect(5000, "added " + server.hashCode());
			marked.shutdown();
			recorder.expect(0, "removed " + server.hashCode());
		} finally {
			lookup.destroy();
		}
	}

	@Test(timeout = 120000)
	public void probeFilterAndRemoval() throws Exception {
		ixleNia.genControl.Server marked = start(MarkModule.class.getName());
		ixleNia.genControl.Server plain = start();
		final ArrayList<NomineeListener> rList_NomineeListener = new ArrayList<NomineeListener>();
		Client client = new Client() {
			public synchronized void addListener(NomineeListener nomineeListener) {
				rList_NomineeListener.add(nomineeListener);
			}
		};
		Sieve sieve = new Sieve(client);
		NomineeListener nomineeListener = rList_NomineeListener.get(0);
		String strMarked = "added " + client.getServer(marked.getName()).hashCode();
		String strPlain = "added " + client.getServer(plain.getName()).hashCode();
		Nominee nominee = new Nominee("127.0.0.1:" + marked.getPort());
		Nominee nominee2 = new Nominee("localhost:" + marked.getPort());
		Nominee nominee3 = new Nominee("127.0.0.1:" + plain.getPort());

		// Only the server that has the unit passes the probe.
		Recorder probed = new Recorder();
		sieve.addListener(probed, new Class<?>[][] {{MarkModule.Mark.class}});
		nomineeListener.addedNominee(nominee);
		nomineeListener.addedNominee(nominee3);
		probed.expect(0, strMarked);
		settle(client);
		probed.expect(0);

		// A listener without probe, added late, hears of every server known.
		Recorder all = new Recorder();
		sieve.addListener(all, null);
		all.expect(0, strMarked, strPlain);

		// Two names of one server: it goes with the last of them; a server that failed the probe
		// goes unreported to that listener.
		nomineeListener.addedNominee(nominee2);
		settle(client);
		nomineeListener.removedNominee(nominee);
		nomineeListener.removedNominee(nominee3);
		all.expect(0, strPlain.replace("added", "removed"));
		probed.expect(0);
		nomineeListener.removedNominee(nominee2);
		all.expect(0, strMarked.replace("added", "removed"));
		probed.expect(0, strMarked.replace("added", "removed"));
	}

	/** Waits until the thread waits for a lock or has ended. */
	private static void blocked(Thread thread) throws InterruptedException {
		while (thread.isAlive() && thread.getState() != Thread.State.BLOCKED) {
			Thread.sleep(10);
		}
	}

	@Test(timeout = 60000)
	public void nomineesTakeTheSieveLockAndCloseTakesNoOtherUnderIt() throws Exception {
		final ArrayList<NomineeListener> rList_NomineeListener = new ArrayList<NomineeListener>();
		final Client client = new Client() {
			public synchronized void addListener(NomineeListener nomineeListener) {
				rList_NomineeListener.add(nomineeListener);
			}
		};
		final Sieve sieve = new Sieve(client);
		final NomineeListener nomineeListener = rList_NomineeListener.get(0);
		Thread adding = new Thread() {
			public void run() {
				nomineeListener.addedNominee(new Nominee("127.0.0.1:1"));
			}
		};
		// While the Sieve's lock is held (as in close or gotServer), a nominee waits for it.
		synchronized (sieve) {
			adding.start();
			blocked(adding);
			assertTrue(adding.isAlive());
		}
		adding.join();
		settle(client);

		// The client hands a nominee on under its own lock while the Sieve closes.
		Thread closing = new Thread() {
			public void run() {
				sieve.close();
			}
		};
		synchronized (client) {
			closing.start();
			blocked(closing);
			nomineeListener.addedNominee(new Nominee("127.0.0.1:2"));
		}
		closing.join();
	}
}
