/*
 * Starts a lookup service in this JVM and a server, then waits through ServiceListTest.await until
 * the registrar lists the server's name once under Slots and once under RobletService, and after
 * shutdown and waitForEnd until it lists neither. destroy in finally stops the lookup service even
 * when an assertion failed.
 */
package ixleNia.genControl.client.util.jini;

import static ixleNia.genControl.client.util.jini.ServiceListTest.await;
import static org.junit.Assert.*;

import ixleNia.genControl.Server;
import ixleNia.genControl.client.server.Slots;

import net.jini.core.lookup.ServiceRegistrar;

import org.junit.Test;
import org.roblet.directory.jini.core.RobletService;

/**
 * The runtime publishes itself from its start until its end.
 */
public class PublishTest {

    @Test
    public void serverInPlainLookupService() throws Exception {
        System.setProperty("ixleNia.genControl.port", "0");
        Lookup rLookup = new Lookup();
        try {
            ServiceRegistrar rRegistrar = rLookup.registrar();
            Server rServer = new Server(new String[0]);
            String strName = "127.0.0.1:" + rServer.getPort();
            assertEquals(strName, rServer.getName());
            assertEquals(1, await(rRegistrar, Slots.class, strName, 1).length);
            // The RobletService entry must carry the same name in its mf_strName field.
            assertEquals(strName, ((RobletService) await(rRegistrar, RobletService.class, strName, 1)[0].service).mf_strName);
            rServer.shutdown();
            rServer.waitForEnd();
            assertEquals(0, await(rRegistrar, Slots.class, strName, 0).length);
            assertEquals(0, await(rRegistrar, RobletService.class, strName, 0).length);
        } finally {
            rLookup.destroy();
        }
    }
}
