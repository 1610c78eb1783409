/*
 * Starts one server in this JVM on a port it picks itself, plus one client Server handle to it,
 * both shared by all tests. Roblets are then driven through slots from the client side. Each
 * nested roblet tests one path: Waiting and Adding cover results, exceptions and separate slots,
 * Echoing covers the slot streams, and CallingBack and Offering cover remote calls in each
 * direction. A test whose roblet waits on the client starts that roblet on a second thread, so the
 * test thread can feed it or call it meanwhile.
 */
package ixleNia.genControl.server.shell.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ixleNia.genControl.Server;
import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.Slot;
import ixleNia.genControl.unit.Proxies;
import ixleNia.genControl.unit.Remotes;
import ixleNia.genControl.unit.Streams;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.roblet.Roblet;
import org.roblet.Robot;

/**
 * A real client in this JVM against a real server: slots, runs, class loading, streams and
 * remote calls both ways.
 */
public class EndToEndTest {

private static Server ms_rServer;
private static ixleNia.genControl.client.Server ms_rClientServer;

@BeforeClass public static void start() throws Exception {
	// Port 0 lets the server take any free port. getPort then gives the port it got, and the
	// client address is built from that.
	System.setProperty("ixleNia.genControl.port","0");
	ms_rServer=new Server(new String[0]);
	ms_rClientServer=new Client().getServer("127.0.0.1:"+ms_rServer.getPort());
	}

@AfterClass public static void end() throws Exception {
	// waitForEnd blocks until the server has ended, so the server does not outlive this class.
	ms_rServer.shutdown();
	ms_rServer.waitForEnd();
	}

public static class Waiting implements Roblet, Serializable {
	public Object execute(Robot robot) throws Exception {
		// The 500 ms sleep keeps slot1 busy while slot2 runs in twoGetSlotCallsGiveTwoSlots.
		Thread.sleep(500);
		return "waited";
		}
	}

public static class Adding implements Roblet, Serializable {
	final int mf_i, mf_j;
	Adding(int i,int j) {mf_i=i; mf_j=j;}
	public Object execute(Robot robot) {
		// an exception that can't be sent: its field is no Serializable
		if (mf_i==-2) throw new IllegalArgumentException("unsendable") {final Object mf_rObject=new Object();};
		// Any other negative value throws a sendable exception whose message the test looks for;
		// Adding(-1,0) gives "negative -1". Non-negative values return the sum, so 40+2 gives 42.
		if (mf_i<0) throw new IllegalArgumentException("negative "+mf_i);
		return mf_i+mf_j;
		}
	}

@Test public void twoGetSlotCallsGiveTwoSlots() throws Exception {
	final Slot slot1=ms_rClientServer.getSlot();
	Slot slot2=ms_rClientServer.getSlot();
	final Object[] ao=new Object[1];
	Thread thread=new Thread() {
		public void run() {
			try {ao[0]=slot1.run(new Waiting());} catch (Exception e) {ao[0]=e;}
			}
		};
	thread.start();
	// The 100 ms give the waiting roblet time to start before the second slot is used.
	Thread.sleep(100);
	// in the same slot this run would halt the waiting one
	assertEquals(5,slot2.run(new Adding(2,3)));
	thread.join();
	assertEquals("waited",ao[0]);
	}

@Test(timeout=60000) public void robletsResultAndExceptionComeBack() throws Exception {
	Slot slot=ms_rClientServer.getSlot();
	assertEquals(42,slot.run(new Adding(40,2)));
	try {
		slot.run(new Adding(-1,0));
		fail();
		}
	catch (Exception e) {
		// The client may wrap the roblet's exception, so the cause chain is walked down to the
		// first IllegalArgumentException.
		Throwable t=e;
		while (t!=null && !(t instanceof IllegalArgumentException)) t=t.getCause();
		assertEquals("negative -1",t.getMessage());
		}
	// For the exception with the non-serializable field, the test asks only that run fails, not
	// what type the failure has.
	try {
		slot.run(new Adding(-2,0));
		fail();
		}
	catch (Exception expected) {}
	}

@Test public void clientWithLinkLoggingConnectsAndRuns() throws Exception {
	// Set before the Client is made and cleared in finally, so the clients of other tests don't
	// see it.
	System.setProperty("ixleNia.genControl.client.log","link");
	try {
		assertEquals(42,new Client().getServer("127.0.0.1:"+ms_rServer.getPort()).getSlot().run(new Adding(40,2)));
		}
	finally {
		System.clearProperty("ixleNia.genControl.client.log");
		}
	}

@Test public void robletClassOnlyTheClientHasIsLoadedFromIt() throws Exception {
	File dir=Files.createTempDirectory("roblet").toFile();
	File source=new File(dir,"ClientOnly.java");
	// The class is written and compiled at run time into a temp directory, so it is not on the
	// classpath the server shares with this JVM.
	Files.writeString(source.toPath(),
		"public class ClientOnly implements org.roblet.Roblet, java.io.Serializable {\n"+
		"public Object execute(org.roblet.Robot robot) {return getClass().getClassLoader().getClass().getName();}}\n");
	// The compiler's run returns 0 on success. The test classpath is passed so that org.roblet
	// resolves.
	assertEquals(0,ToolProvider.getSystemJavaCompiler().run(null,null,null,
		"-cp",System.getProperty("java.class.path"),"-d",dir.getPath(),source.getPath()));
	// A child of the test's loader: it finds ClientOnly in the temp directory and everything else
	// through its parent.
	ClassLoader loader=new URLClassLoader(new URL[] {dir.toURI().toURL()},getClass().getClassLoader());
	Roblet roblet=(Roblet)loader.loadClass("ClientOnly").getDeclaredConstructor().newInstance();
	// The roblet reports the class of its own class loader on the server side.
	// TransportClassLoader shows the server loaded the roblet with that loader and not with the
	// client's URLClassLoader.
	assertEquals("ixleNia.genControl.server.shell.protocol.TransportClassLoader",
		ms_rClientServer.getSlot().run(roblet));
	}

public static class Echoing implements Roblet, Serializable {
	public Object execute(Robot robot) throws Exception {
		Streams streams=(Streams)robot.getUnit(Streams.class);
		// Autoflush is on, so each println reaches the client before the roblet blocks in
		// readLine.
		PrintStream out=new PrintStream(streams.getOutputStream(),true);
		BufferedReader in=new BufferedReader(new InputStreamReader(streams.getInputStream()));
		out.println("hello");
		out.println("echo "+in.readLine());
		return null;
		}
	}

@Test public void robletAndClientTalkThroughStreams() throws Exception {
	Slot slot=ms_rClientServer.getSlot();
	// The slot's input stream carries what the roblet writes, and the slot's output stream feeds
	// the roblet's input.
	BufferedReader in=new BufferedReader(new InputStreamReader(slot.getInputStream()));
	PrintStream out=new PrintStream(slot.getOutputStream(),true);
	Thread thread=new Thread() {
		public void run() {
			try {slot.run(new Echoing());} catch (Exception e) {e.printStackTrace();}
			}
		};
	thread.start();
	// Order matters: the roblet writes hello first, and only then waits for the line the test
	// sends back.
	assertEquals("hello",in.readLine());
	out.println("world");
	assertEquals("echo world",in.readLine());
	thread.join();
	}

public interface Greeter {
	String greet(String name) throws Exception;
	}

public static class ClientGreeter implements Greeter {
	public String greet(String name) {
		// An empty name throws an exception with a non-serializable field, which tests sending a
		// failure back to the roblet. Any other name gets a greeting.
		if (name.isEmpty()) throw new IllegalStateException("unsendable") {final Object mf_rObject=new Object();};
		return "client greets "+name;
		}
	}

public static class CallingBack implements Roblet, Serializable {
	final String mf_strName;
	CallingBack(String strName) {mf_strName=strName;}
	public Object execute(Robot robot) throws Exception {
		Greeter greeter=(Greeter)((Proxies)robot.getUnit(Proxies.class)).obtain(Greeter.class);
		return greeter.greet(mf_strName);
		}
	}

public static class Offering implements Roblet, Serializable {
	public Object execute(Robot robot) throws Exception {
		((Remotes)robot.getUnit(Remotes.class)).offer(new Greeter() {
			public String greet(String name) throws Exception {
				if (name==null) throw new IllegalStateException("no name");
				if (name.isEmpty()) throw new IllegalStateException("unsendable") {final Object mf_rObject=new Object();};
				return "roblet greets "+name;
				}
			});
		// The 2000 ms sleep keeps the roblet alive while the test calls it, and with it the
		// Greeter the roblet offered.
		Thread.sleep(2000);
		return null;
		}
	}

@Test(timeout=60000) public void robletCallsWhatTheClientOffers() throws Exception {
	Slot slot=ms_rClientServer.getSlot();
	ClientGreeter greeter=new ClientGreeter();
	// Offered before the run, so the roblet's Proxies unit can obtain it. After revokeRemote
	// below, the same call must fail.
	slot.offerRemote(greeter);
	assertEquals("client greets roblet",slot.run(new CallingBack("roblet")));
	try {
		slot.run(new CallingBack(""));
		fail();
		}
	catch (Exception expected) {}
	slot.revokeRemote(greeter);
	try {
		slot.run(new CallingBack("roblet"));
		fail();
		}
	catch (Exception expected) {}
	}

@Test(timeout=60000) public void clientCallsWhatTheRobletOffers() throws Exception {
	final Slot slot=ms_rClientServer.getSlot();
	new Thread() {
		public void run() {
			try {slot.run(new Offering());} catch (Exception e) {e.printStackTrace();}
			}
		}.start();
	// Gives the roblet time to offer its Greeter before the proxy is obtained and called.
	Thread.sleep(300);
	Greeter greeter=(Greeter)slot.obtainProxy(Greeter.class);
	assertEquals("roblet greets client",greeter.greet("client"));
	try {
		greeter.greet(null);
		fail();
		}
	catch (Exception e) {
		// A null name makes the roblet's Greeter throw IllegalStateException, which is looked for
		// anywhere in the cause chain.
		Throwable t=e;
		while (t!=null && !(t instanceof IllegalStateException)) t=t.getCause();
		assertTrue(t!=null);
		}
	try {
		greeter.greet("");
		fail();
		}
	catch (Exception expected) {}
	}

}
