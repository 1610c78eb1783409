/*
 * Tests ModuleImpl, which takes its listening port from ixleNia.genGate.port and its target from
 * ixleNia.genGate.target. One test runs a roblet from a client through a gateway server to a
 * target server. Two tests check the messages moduleInit fails with for bad properties. The last
 * checks that a target given without a port is reached at 2001.
 */
package ixleNia.genGate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ixleNia.genControl.Server;
import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.MarkModule;
import ixleNia.genControl.modules.Logger;
import ixleNia.genControl.modules.ModuleContext;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class GatewayTest {
	@After
	public void clear() {
		// Cleared after each test, so no test's properties reach the next one.
		System.clearProperty("ixleNia.genGate.port");
		System.clearProperty("ixleNia.genGate.target");
	}

	private static int freePort() throws Exception {
		// Binding port 0 gets a free port from the system. The socket is closed so the module can
		// bind that port.
		ServerSocket serverSocket = new ServerSocket(0);
		serverSocket.close();
		return serverSocket.getLocalPort();
	}

	/** Inits the module with these properties (null: unset); gives the failure's message or null. */
	private static String init(ModuleImpl module, String strPort, String strTarget) {
		String[] astrValue = {strPort, strTarget};
		String[] astrProperty = {"ixleNia.genGate.port", "ixleNia.genGate.target"};
		for (int i = 0; i < 2; i++) {
			if (astrValue[i] == null) {
				System.clearProperty(astrProperty[i]);
			} else {
				System.setProperty(astrProperty[i], astrValue[i]);
			}
		}
		try {
			module.moduleInit(new ModuleContext() {
				public void shutdown() {
				}

				public Logger getLogger() {
					// The context ignores shutdown requests and drops all log output.
					return (what, where, message) -> {};
				}
			});
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	@Test(timeout = 120000)
	public void clientRunsRobletOnTheTargetThroughTheGateway() throws Exception {
		System.setProperty("ixleNia.genControl.port", "0");
		Server target = new Server(new String[] {MarkModule.class.getName()});
		int iPort = freePort();
		System.setProperty("ixleNia.genGate.port", "" + iPort);
		System.setProperty("ixleNia.genGate.target", "127.0.0.1:" + target.getPort());
		Server gate = new Server(new String[] {ModuleImpl.class.getName()});
		try {
			// Only the target has the unit Mark.
			Object result = new Client().getServer("127.0.0.1:" + iPort).getSlot().run(new MarkModule.MarkRoblet());
			assertEquals(Boolean.TRUE, result);
		} finally {
			gate.shutdown();
			target.shutdown();
		}
	}

	@Test
	public void portIsAnIntegerFrom1To65535() {
		assertEquals("Missing property 'ixleNia.genGate.port'", init(new ModuleImpl(), null, "h"));
		// 0 and 65536 fall outside 1 to 65535, and they get the same message as a non-number.
		for (String strPort : new String[] {"x", "0", "65536"}) {
			assertEquals("Invalid integer value in property 'ixleNia.genGate.port'", init(new ModuleImpl(), strPort, "h"));
		}
	}

	@Test
	public void targetIsHostOrHostColonPort() {
		assertEquals("Missing property 'ixleNia.genGate.target'", init(new ModuleImpl(), "1", null));
		for (String strTarget : new String[] {"h:x", "h:0", "h:65536"}) {
			assertEquals("Port is not a valid integer in property 'ixleNia.genGate.target'", init(new ModuleImpl(), "1", strTarget));
		}
		// An empty host before the colon has its own message.
		assertEquals("Invalid empty server name in property 'ixleNia.genGate.target'", init(new ModuleImpl(), "1", ":5000"));
	}

	@Test(timeout = 60000)
	public void targetWithoutPortIsReachedAtPort2001() throws Exception {
		// Free in the tests' loopback-only namespace.
		ServerSocket target = new ServerSocket(2001);
		// If the module never connects, accept fails after 30 s instead of hanging until the
		// test's timeout.
		target.setSoTimeout(30000);
		int iPort = freePort();
		ModuleImpl module = new ModuleImpl();
		assertNull(init(module, "" + iPort, "127.0.0.1"));
		try {
			Socket socket = new Socket("127.0.0.1", iPort);
			// Connecting to the gateway's port must make the module open a connection to 2001,
			// which accept then returns.
			target.accept().close();
			socket.close();
		} finally {
			// The module is ended before the target socket is closed.
			module.moduleDone();
			target.close();
		}
	}
}
