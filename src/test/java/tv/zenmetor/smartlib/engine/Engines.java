package tv.zenmetor.smartlib.engine;

import com.hippo.quickjs.android.JSValue;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

import tv.zenmetor.smartlib.engine.manager.LoggerManager;

/** Starts the engine as an app would and runs JS on its executor. */
public final class Engines {
    private Engines() {
    }

    public static CoreEngine start() {
        CoreEngine engine = CoreEngine.getInstance();
        engine.init(RuntimeEnvironment.getApplication());
        return engine;
    }

    /** Releases the engine and restores the logger's defaults: both outlive a test. */
    public static void stop() {
        CoreEngine.getInstance().release();
        LoggerManager.getInstance().logLevel = LoggerManager.LOG_LEVEL_OUTPUT_VERBOSE;
        LoggerManager.getInstance().setLogRedirectListener(null);
    }

    /** Evaluates the script on the core executor; its value as a string. */
    public static String eval(String script) {
        CoreEngine engine = CoreEngine.getInstance();
        AtomicReference<String> result = new AtomicReference<>();
        engine.getCoreExecutor().runAndWait(() -> {
            JSValue value = engine.getJSContext().evaluate(script, "test.js");
            result.set(String.valueOf(org.mozilla.javascript.Context.toString(value.value)));
        });
        return result.get();
    }
}
