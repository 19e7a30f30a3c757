/*
 * Publishes a DNS-SD service with a JmDNS instance on a link-local address and checks that the JS
 * smartlib.MdnsManager, started from script, sees the service appear and disappear and reports its
 * started flag. The native side is reached through engine.mdnsHandler.mdnsManager. The test uses
 * it to check that a second start keeps the same manager and that starting discovery from Java
 * shows up in JS. Discovery is asynchronous, so each step polls through waitFor.
 */
package tv.zenmetor.smartlib.engine.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.function.Supplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import mdns.MdnsDiscoveryListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.Engines;
import tv.zenmetor.smartlib.engine.manager.InternalMdnsManager;

/**
 * Runs inside .ci/run's loopback-only network namespace, where multicast stays on lo and the test's
 * publisher has the link-local address PUBLISHER (JmDNS ignores packets from loopback addresses).
 */
@RunWith(RobolectricTestRunner.class)
public class MdnsHandlerTest {
    /**
     * A fully qualified DNS-SD type, with the trailing dot, used by both the publisher and the
     * script.
     */
    private static final String TYPE = "_smartlibtest._tcp.local.";
    private static final String PUBLISHER = "169.254.77.1";

    @After
    public void tearDown() {
        Engines.stop();
    }

    /**
     * Polls every 100 ms for up to 300 retries, about thirty seconds, because service
     * announcements take time; the final assert reports the last value.
     */
    private static void waitFor(String expected, Supplier<String> actual) throws InterruptedException {
        String value = actual.get();
        for (int i = 0; i < 300 && !expected.equals(value); i++) {
            Thread.sleep(100);
            value = actual.get();
        }
        assertEquals(expected, value);
    }

    @Test
    public void jsDiscoversAServiceOnTheLocalLinkAndStops() throws Exception {
        InetAddress publisherAddress = InetAddress.getByName(PUBLISHER);
        // Fails early with a clear message when the publisher's address belongs to no local
        // interface.
        assertNotNull("not inside .ci/run's network namespace", NetworkInterface.getByInetAddress(publisherAddress));
        CoreEngine engine = Engines.start();
        try (JmDNS publisher = JmDNS.create(publisherAddress, "publisher")) {
            Engines.eval("smartlib.MdnsManager.start('" + TYPE + "')");
            waitFor("true " + TYPE, () -> Engines.eval("smartlib.MdnsManager.started + ' ' + smartlib.MdnsManager.type"));
            Object manager = engine.mdnsHandler.mdnsManager;
            // Starting again while discovery runs, even with another type, must keep the same
            // native manager.
            Engines.eval("smartlib.MdnsManager.start('_other._tcp.local.')");
            assertSame(manager, engine.mdnsHandler.mdnsManager);
            publisher.registerService(ServiceInfo.create(TYPE, "Living room", 8009, "cast"));
            // Services are expected to be keyed by instance name and to carry their name and type.
            waitFor("Living room " + TYPE, () -> Engines.eval("var s = smartlib.MdnsManager.services['Living room'];"
                    + " s ? s.name + ' ' + s.type : 'none'"));
            publisher.unregisterAllServices();
            waitFor("0", () -> Engines.eval("Object.keys(smartlib.MdnsManager.services).length"));
            Engines.eval("smartlib.MdnsManager.stop()");
            waitFor("false", () -> Engines.eval("String(smartlib.MdnsManager.started)"));
            Engines.eval("smartlib.MdnsManager.start('" + TYPE + "')");
            waitFor("true", () -> Engines.eval("String(smartlib.MdnsManager.started)"));
            InternalMdnsManager restarted = engine.mdnsHandler.mdnsManager;
            Engines.eval("smartlib.MdnsManager.stop()");
            waitFor("false", () -> Engines.eval("String(smartlib.MdnsManager.started)"));
            // Calling startDiscovery on the stopped manager directly, with a fresh listener, is
            // expected to set started to true in JS, so the listener rather than the script
            // reports the start.
            restarted.startDiscovery(new MdnsDiscoveryListener(engine));
            waitFor("true", () -> Engines.eval("String(smartlib.MdnsManager.started)"));
        }
    }
}
