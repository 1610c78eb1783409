/*
 * Publishes a RobletService through ServiceList against local lookup services started by Lookup,
 * then reads the registrations back from each registrar. find asks a registrar for up to 9 items
 * that match the class and a Name entry, and await repeats find until the wanted count shows or
 * about 30 seconds pass. One test checks that two registrars end up with a single item under one
 * shared service ID. The other checks that unpublish removes the item at once.
 */
package ixleNia.genControl.client.util.jini;

import static org.junit.Assert.*;

import ixleNia.genControl.base.jini.Log;
import ixleNia.genControl.base.jini.ServiceList;

import java.io.Serializable;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.entry.Name;

import org.junit.Test;
import org.roblet.directory.jini.core.RobletService;

public class ServiceListTest {

    /**
     * Prints each log call to standard output as the caller, a colon and the message.
     */
    static final Log LOG = new Log(true) {
        public void log(Object rCaller, Serializable rMessage) {
            System.out.println(rCaller + ": " + rMessage);
        }
    };

    static ServiceItem[] find(ServiceRegistrar rRegistrar, Class<?> rClass, String strName) throws Exception {
        // The template leaves the service ID null, so any ID matches and only the type and the
        // Name entry filter the result. At most 9 items come back.
        return rRegistrar.lookup(new ServiceTemplate(null, new Class[] {rClass}, new Entry[] {new Name(strName)}), 9).items;
    }

    static ServiceItem[] await(ServiceRegistrar rRegistrar, Class<?> rClass, String strName, int iCount) throws Exception {
        ServiceItem[] arItem = null;
        // 300 tries with 100 ms sleeps give about 30 seconds. After that the last array is
        // returned whatever its length, so callers must assert the length themselves.
        for (int i = 0; i < 300; i++) {
            arItem = find(rRegistrar, rClass, strName);
            if (arItem.length == iCount)
                break;
            Thread.sleep(100);
        }
        return arItem;
    }

    /**
     * Both lookup services run before the publish, so both registrators may get an ID of their own:
     * the one that loses setServiceID cancels and registers again under the winner's ID.
     */
    @Test
    public void oneServiceIdInEveryRegistrar() throws Exception {
        Lookup rLookup1 = new Lookup();
        Lookup rLookup2 = new Lookup();
        ServiceList rServiceList = new ServiceList(LOG, Thread.currentThread().getThreadGroup(), null);
        try {
            rServiceList.publish(new RobletService("127.0.0.1:25002"), "127.0.0.1:25002");
            // The loser's own item stands until it cancels it, so both are read until they agree.
            ServiceItem[] arItem1, arItem2;
            // Each round may spend up to 30 seconds in each await. The counter stops the loop
            // after 51 rounds even if the IDs never agree, and the assertions below then report
            // the outcome.
            for (int i = 0; ; i++) {
                arItem1 = await(rLookup1.registrar(), RobletService.class, "127.0.0.1:25002", 1);
                arItem2 = await(rLookup2.registrar(), RobletService.class, "127.0.0.1:25002", 1);
                if (i == 50 || arItem1.length == 1 && arItem2.length == 1 && arItem1[0].serviceID.equals(arItem2[0].serviceID))
                    break;
                Thread.sleep(100);
            }
            assertEquals(1, arItem1.length);
            assertEquals(1, arItem2.length);
            assertEquals(arItem1[0].serviceID, arItem2[0].serviceID);
        } finally {
            // The list's registrations are ended before the lookup services are destroyed.
            rServiceList._ServiceList();
            rLookup1.destroy();
            rLookup2.destroy();
        }
    }

    /**
     * The registration's lease runs two minutes: an item gone within seconds was cancelled.
     */
    @Test
    public void unpublishCancelsTheLease() throws Exception {
        Lookup rLookup = new Lookup();
        ServiceList rServiceList = new ServiceList(LOG, Thread.currentThread().getThreadGroup(), null);
        try {
            RobletService rService = new RobletService("127.0.0.1:25003");
            rServiceList.publish(rService, "127.0.0.1:25003");
            assertEquals(1, await(rLookup.registrar(), RobletService.class, "127.0.0.1:25003", 1).length);
            // The start is taken just before unpublish, so the 10-second limit measures unpublish
            // and the lookup that follows.
            long lStart = System.currentTimeMillis();
            rServiceList.unpublish(rService);
            // This uses find rather than await, because the item must already be gone right after
            // unpublish returns.
            assertEquals(0, find(rLookup.registrar(), RobletService.class, "127.0.0.1:25003").length);
            assertTrue(System.currentTimeMillis() - lStart < 10000);
        } finally {
            rServiceList._ServiceList();
            rLookup.destroy();
        }
    }
}
