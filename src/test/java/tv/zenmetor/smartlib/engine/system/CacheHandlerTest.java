/*
 * Checks the JS cache binding end to end: a script reads a missing key, stores three keys, deletes
 * one and lists the keys. A second CacheHandler built on the same application is then expected to
 * load the two remaining entries.
 */
package tv.zenmetor.smartlib.engine.system;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.Engines;

@RunWith(RobolectricTestRunner.class)
public class CacheHandlerTest {
    @After
    public void tearDown() {
        Engines.stop();
    }

    @Test
    public void jsStoresReadsAndDeletesKeysThatPersist() {
        CoreEngine engine = Engines.start();
        // Expected items: a missing key reads as undefined, the stored token reads back, the
        // sorted keys are token,user with gone removed, and keys() returns a real JS array.
        assertEquals("undefined|stored|token,user|1", Engines.eval("var c = smartlib.natives.CacheManager;"
                + " var before = typeof c.get('token'); c.set('token', 'abc'); c.set('user', 'u1'); c.set('gone', 'x');"
                + " c.delete('gone'); var keys = c.keys();"
                + " [before, c.get('token') === 'abc' ? 'stored' : 'lost', keys.slice().sort().join(), Array.isArray(keys) ? 1 : 0].join('|')"));
        // A new handler for the same application context shows that the entries were kept outside
        // the first handler's memory.
        CacheHandler reloaded = new CacheHandler(RuntimeEnvironment.getApplication(), engine.getJSContext());
        assertEquals(2, reloaded.storage.size());
        assertEquals("abc", reloaded.storage.get("token"));
    }
}
