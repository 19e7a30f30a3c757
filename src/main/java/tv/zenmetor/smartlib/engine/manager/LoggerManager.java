/*
 * Process-wide logger that filters messages by a level threshold and routes them either to the JS
 * LoggerManager object, once CoreEngine is initialized, or to a local LoggerHandler before that.
 * The print methods map to levels 0 (verbose), 1 (debug), 2 (info), 3 (warn) and 4 (error). The
 * threshold values are -1 (none), 0 (basic) and 1 (verbose). JS delivery goes through
 * CoreEngine.getSingleton, so it happens later on the core executor. setLogLevel updates the local
 * threshold at once and forwards it to JS the same way.
 */
package tv.zenmetor.smartlib.engine.manager;

import com.hippo.quickjs.android.JSContext;
import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSValue;

import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.system.LoggerHandler;

public class LoggerManager {
    public static final LoggerManagerCompanion Companion = new LoggerManagerCompanion();
    public static final int LOG_LEVEL_OUTPUT_BASIC = 0;
    public static final int LOG_LEVEL_OUTPUT_NONE = -1;
    public static final int LOG_LEVEL_OUTPUT_VERBOSE = 1;
    /**
     * Mutable through setInstance; every static and Companion accessor returns whichever instance
     * was stored last.
     */
    public static LoggerManager instance = new LoggerManager();
    public LogRedirectListener redirectListener;
    public final LoggerHandler loggerHandler = new LoggerHandler(this);
    /**
     * Defaults to verbose, so every level is printed until the threshold is lowered.
     */
    public int logLevel = LOG_LEVEL_OUTPUT_VERBOSE;

    public static final class LoggerManagerCompanion {
        private LoggerManagerCompanion() {
        }

        public final synchronized LoggerManager getInstance() {
            return instance;
        }

        public final void setInstance(LoggerManager loggerManager) {
            instance = loggerManager;
        }
    }

    public interface LogRedirectListener {

        void onLog(String message);
    }

    /**
     * Runs on the core executor via setLogLevel: looks up the JS object's setLogLevel function and
     * calls it with that object as this and the level as a JS number.
     */
    public static final void applyLogLevel(int logLevel, JSObject jsObject) {
        JSFunction setLogLevel = jsObject.getProperty("setLogLevel").cast(JSFunction.class);

        JSValue param = CoreEngine.Companion.getInstance().getJSContext().createJSNumber(logLevel);
        setLogLevel.invoke(jsObject, param);
    }

    /**
     * Calls the JS printLogs function with four arguments: level, tag, message and undefined in
     * the last position.
     */
    public static final void printLogsToJs(JSContext context, int level, String tag, String logs, JSObject jsObject) {
        jsObject.getProperty("printLogs").cast(JSFunction.class).invoke(jsObject, context.createJSNumber(level), context.createJSString(tag), context.createJSString(logs), context.createJSUndefined());
    }

    public static final synchronized LoggerManager getInstance() {
        return Companion.getInstance();
    }

    public static final void setInstance(LoggerManager manager) {
        Companion.setInstance(manager);
    }

    public final int getLogLevel() {
        return this.logLevel;
    }

    public final LoggerHandler getLoggerHandler() {
        return this.loggerHandler;
    }

    public final LogRedirectListener getRedirectListener() {
        return this.redirectListener;
    }

    /**
     * Debug and verbose messages need the verbose threshold; e.g. at basic (0), 0 < 1 returns
     * before printing.
     */
    public final void printDebugLogs(String tag, String logs) {
        if (this.logLevel < LOG_LEVEL_OUTPUT_VERBOSE) {
            return;
        }
        printLogs(1, tag, logs);
    }

    /**
     * Error, warn and info messages are dropped only at the none threshold (-1) or lower; basic
     * and verbose both print them.
     */
    public final void printErrorLogs(String tag, String logs) {
        if (this.logLevel <= LOG_LEVEL_OUTPUT_NONE) {
            return;
        }
        printLogs(4, tag, logs);
    }

    public final void printInfoLogs(String tag, String logs) {
        if (this.logLevel <= LOG_LEVEL_OUTPUT_NONE) {
            return;
        }
        printLogs(2, tag, logs);
    }

    /**
     * The JS context is read on the calling thread and captured, so the deferred callback uses the
     * context that existed when the message was logged.
     */
    public final void printLogs(int level, String tag, String logs) {
        if (CoreEngine.Companion.getInstance().isInitialized()) {
            final JSContext jsContext = CoreEngine.Companion.getInstance().getJSContext();

            CoreEngine.Companion.getInstance().getSingleton("LoggerManager", loggerObject -> printLogsToJs(jsContext, level, tag, logs, loggerObject));
        } else {
            // Before the engine is initialized, logging is synchronous and local, with null as the
            // fourth argument.
            this.loggerHandler.log(level, tag, logs, null);
        }
    }

    public final void printVerboseLogs(String tag, String logs) {
        if (this.logLevel < LOG_LEVEL_OUTPUT_VERBOSE) {
            return;
        }
        printLogs(0, tag, logs);
    }

    public final void printWarnLogs(String tag, String logs) {
        if (this.logLevel <= LOG_LEVEL_OUTPUT_NONE) {
            return;
        }
        printLogs(3, tag, logs);
    }

    public final void setLogLevel(int logLevel) {
        // Stored before the JS update is queued, so the Java-side filters use the new threshold
        // immediately while the JS logger catches up on the executor.
        this.logLevel = logLevel;
        CoreEngine.Companion.getInstance().getSingleton("LoggerManager", loggerObject -> applyLogLevel(logLevel, loggerObject));
    }

    public final void setLogRedirectListener(LogRedirectListener redirectListener) {
        this.redirectListener = redirectListener;
    }
}
