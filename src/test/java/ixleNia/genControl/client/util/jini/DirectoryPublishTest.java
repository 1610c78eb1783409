/*
 * Starts a directory server and a plain server, then runs roblets on them: Watching on the
 * directory server waits until the plain server's name is listed, and FarLogged on the plain
 * server waits until its log holds a line from the far roblet. After the plain server shuts down
 * and ends, Watching waits until the name is gone. Each roblet blocks inside its server, so the
 * test's 120-second timeout bounds every wait.
 */
package ixleNia.genControl.client.util.jini;

import static org.junit.Assert.*;

import ixleNia.genControl.Server;
import ixleNia.genControl.client.Client;

import java.io.Serializable;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.roblet.Roblet;
import org.roblet.Robot;
import org.roblet.directory.unit.Directory4ClientUnit;
import ixleNia.genControl.unit.log.Log2;

/**
 * At the directory server the name comes through the far roblet, and goes when the server ends.
 */
public class DirectoryPublishTest {

    /** Waits until strName is listed (bListed) or not. */
    public static class Watching implements Roblet, Serializable {
        final String mf_strName;
        final boolean mf_bListed;
        Watching(String strName, boolean bListed) {
            mf_strName = strName;
            mf_bListed = bListed;
        }
        public Object execute(Robot rRobot) throws Exception {
            Directory4ClientUnit rUnit = (Directory4ClientUnit) rRobot.getUnit(Directory4ClientUnit.class);
            // Each waitChange result is passed to the next call, so the loop waits for a further
            // change and then checks the names again.
            long lChange = rUnit.waitChange(0);
            while (rUnit.getNames().contains(mf_strName) != mf_bListed)
                lChange = rUnit.waitChange(lChange);
            return rUnit.getNames();
        }
    }

    /** Waits until the server's log holds an entry that the far roblet sent back. */
    public static class FarLogged implements Roblet, Serializable {
        public Object execute(Robot rRobot) throws Exception {
            Log2 rLog2 = (Log2) rRobot.getUnit(Log2.class);
            // Reads every entry from 0 to getSize and searches their joined text, checking again
            // every 100 ms.
            while (!Arrays.toString(rLog2.getEntries(0, (int) rLog2.getSize())).contains("FAR: roblet-"))
                Thread.sleep(100);
            return null;
        }
    }

    @Test(timeout = 120000)
    public void nameThroughFarRoblet() throws Exception {
        // Binds a free port, reads its number and closes the socket so the directory server's
        // httpd can bind it.
        try (ServerSocket rServerSocket = new ServerSocket(0)) {
            System.setProperty("ixleNia.genMediator.httpd.port", "" + rServerSocket.getLocalPort());
        }
        System.setProperty("ixleNia.genControl.port", "0");
        Server rDirectory = new Server(new String[] {"ixleNia.genMediator.Main"});
        try {
            // The log property is set only around the plain server's construction, so only that
            // server is made with the directories log.
            System.setProperty("ixleNia.genControl.log", "directories");
            Server rServer = new Server(new String[0]);
            System.clearProperty("ixleNia.genControl.log");
            String strName = "127.0.0.1:" + rServer.getPort();
            ixleNia.genControl.client.Server rClientServer = new Client().getServer(rDirectory.getName());
            assertTrue(((Set<?>) rClientServer.getSlot().run(new Watching(strName, true))).contains(strName));
            new Client().getServer(strName).getSlot().run(new FarLogged());
            rServer.shutdown();
            // Waiting for the end before the last check lets the removal be checked against a
            // server that has fully ended.
            rServer.waitForEnd();
            assertFalse(((Set<?>) rClientServer.getSlot().run(new Watching(strName, false))).contains(strName));
        } finally {
            rDirectory.shutdown();
            rDirectory.waitForEnd();
        }
    }
}
