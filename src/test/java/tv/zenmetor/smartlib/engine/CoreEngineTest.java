package tv.zenmetor.smartlib.engine;

import static org.junit.Assert.assertEquals;

import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreEngineTest {
    @After
    public void release() {
        CoreEngine.getInstance().release();
    }

    @Test
    public void initLoadsTheBundleAndHandsOutItsSingletons() throws Exception {
        CoreEngine.getInstance().init(RuntimeEnvironment.getApplication());
        CompletableFuture<JSObject> logger = new CompletableFuture<>();
        CoreEngine.getInstance().getSingleton("LoggerManager", logger::complete);
        assertEquals(JSFunction.class, logger.get(10, TimeUnit.SECONDS).getProperty("printLogs").getClass());
    }
}
