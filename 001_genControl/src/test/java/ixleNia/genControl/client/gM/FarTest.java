package ixleNia.genControl.client.gM;

import static org.junit.Assert.assertEquals;

import ixleNia.genControl.Server;
import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.Nominee;
import ixleNia.genControl.client.NomineeListener;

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
		System.setProperty("ixleNia.genControl.port", "0");
		System.setProperty("ixleNia.genMediator.httpd.port", "26098");
		final Server directory = new Server(new String[] {"ixleNia.genMediator.Main"});
		try {
			final LinkedBlockingQueue<String> rQueue = new LinkedBlockingQueue<String>();
			new Client().addListener(new NomineeListener() {
				// The directory server lists its own name too.
				public void addedNominee(Nominee nominee) {
					if (!nominee.mf_strName.equals(directory.getName())) {
						rQueue.add("added " + nominee.mf_strName);
					}
				}

				public void removedNominee(Nominee nominee) {
					rQueue.add("removed " + nominee.mf_strName);
				}
			});
			new Client().getServer(directory.getName()).getSlot().run(new NameRoblet());
			assertEquals("added 127.0.0.1:26099", rQueue.poll(60, TimeUnit.SECONDS));
			assertEquals("removed 127.0.0.1:26099", rQueue.poll(60, TimeUnit.SECONDS));
		} finally {
			directory.shutdown();
		}
	}
}
