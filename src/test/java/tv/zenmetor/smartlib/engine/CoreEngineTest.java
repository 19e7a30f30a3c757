/*
 * Checks CoreEngine's lifecycle through Engines, which initializes the shared instance with the
 * application and releases it after each test. One test shows that the same object comes back
 * whether it is asked for as a singleton or as a manager, and that the JS context exposes the
 * native managers. The other shows that release tears down the ad manager and the OMSDK plugin,
 * and that a later init gives a new JS context.
 */
package tv.zenmetor.smartlib.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.zenmetor.smartlib.ad.InternalAdManager;
import tv.zenmetor.smartlib.plugins.omsdk.OMSDKPlugin;

@RunWith(RobolectricTestRunner.class)
public class CoreEngineTest {
    @After
    public void tearDown() {
        Engines.stop();
    }

    @Test
    public void initRegistersTheManagersAndHandsOutTheSingletons() throws Exception {
        CoreEngine engine = Engines.start();
        CompletableFuture<Object> singleton = new CompletableFuture<>();
        CompletableFuture<Object> manager = new CompletableFuture<>();
        // The callbacks may run on another thread, so futures carry the values back, and each get
        // waits at most ten seconds.
        engine.getSingleton("MdnsManager", object -> singleton.complete(object.value));
        engine.getManager("MdnsManager", object -> manager.complete(object.value));
        assertSame(singleton.get(10, TimeUnit.SECONDS), manager.get(10, TimeUnit.SECONDS));
        assertEquals("function,function,function,function,object", Engines.eval("var n = smartlib.natives;"
                + " [typeof n.LoggerManager.log, typeof n.RequestManager.post, typeof n.MdnsManager.start,"
                + " typeof n.CacheManager.keys, typeof smartlib.PlayerManager.adapters].join()"));
    }

    @Test
    public void releaseTearsDownAndALaterInitLoadsAFreshEngine() throws Exception {
        CoreEngine engine = Engines.start();
        InternalAdManager adManager = engine.getInternalAdManager();
        OMSDKPlugin omsdk = engine.omsdkPlugin;
        Object firstContext = engine.getJSContext();
        assertTrue(omsdk.activated);
        engine.release();
        assertFalse(engine.isInitialized());
        // The OMSDK plugin's released flag is polled up to 100 times at 50 ms, which gives it up
        // to five seconds to turn true.
        for (int i = 0; i < 100 && !omsdk.released; i++) {
            Thread.sleep(50);
        }
        assertTrue(adManager.released && omsdk.released);
        Engines.start();
        // The same CoreEngine object is used again after release; only its JS context is replaced.
        assertNotSame(firstContext, engine.getJSContext());
        assertEquals("object", Engines.eval("typeof smartlib.SmartLib.LoggerManager"));
    }
}
