/*
 * Connects a native media player to a JavaScript player-adapter object that runs in the QuickJS
 * context owned by CoreEngine. attachPlayer stores that object and installs this handler's getters
 * and lifecycle methods on it as JS functions, so script code can pull position, bitrate,
 * capabilities and similar values. Player events go the other way: each public notify or set
 * method hands a static run helper to coreExecutor.runAndWait, and the helper calls the matching
 * function or property on the stored adapter. Value getters pass an atomic holder into a read
 * helper and return whatever the holder contains afterwards. Every helper first checks
 * jsPlayerAdapter, which is null before attaching and after detachPlayer, so events then do
 * nothing and reads return 0 or false.
 */
package tv.zenmetor.smartlib.engine.player;

import com.hippo.quickjs.android.JSBoolean;
import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSUndefined;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.Method;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.motorjs.QuickJSUtils;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;

import core.CoreExecutor;

public abstract class PlayerAdapterHandler {
    public static final PlayerAdapterHandlerCompanion Companion = new PlayerAdapterHandlerCompanion();
    /**
     * Executor that all JS work is routed through. It is read once from the CoreEngine singleton
     * in the constructor and never replaced.
     */
    public final CoreExecutor coreExecutor;
    /**
     * The script-side adapter. It is null until attachPlayer or setJSPlayerAdapter runs and is set
     * back to null by detachPlayer. Every run and read helper tests it before touching JS.
     */
    public JSObject jsPlayerAdapter;
    /**
     * QuickJS context used to wrap Java values (strings, numbers, booleans, functions) before they
     * are handed to the adapter, and to drain pending jobs.
     */
    public final JSContext jsContext;

    /**
     * Has a private constructor, so the static Companion field holds its only instance.
     */
    public static final class PlayerAdapterHandlerCompanion {
        private PlayerAdapterHandlerCompanion() {
        }
    }

    /**
     * Subclass hook for deciding whether a given player and listener pair is supported. Nothing in
     * this class calls it.
     */
    public abstract boolean checkPlayer(Object player, Object listener);

    public abstract int getBitrate();

    /**
     * The returned JSValue goes to script code unchanged through the getCapabilities function that
     * attachPlayer installs.
     */
    public abstract JSValue getCapabilities();

    public abstract double getDuration();

    public abstract String getName();

    public abstract double getPosition();

    public abstract String getVersion();

    /**
     * This method and releaseSessionPlayerObjects are not called from Java here. attachPlayer
     * exposes them to the adapter, so script code decides when they run.
     */
    public abstract void initSessionPlayerObjects();

    public abstract void releaseSessionPlayerObjects();

    // Exposes the player callbacks of this handler as functions on the JS adapter object.
    public boolean attachPlayer(JSObject jsPlayerAdapter, Object player, Object object) {
        // The adapter is stored before any binding is attempted, so run helpers can reach it even
        // if a later binding fails.
        this.jsPlayerAdapter = jsPlayerAdapter;

        // Each binding looks up a public method on PlayerAdapterHandler by reflection and pairs it
        // with this instance, so the JS call dispatches to the subclass override. The first
        // argument to Method.create is the declared return type: primitive TYPE constants for int
        // and double, and Void.class for void methods.
        try {
            jsPlayerAdapter.setProperty("getName", jsContext.createJSFunction(this, Method.create(String.class, PlayerAdapterHandler.class.getMethod("getName"))));
            jsPlayerAdapter.setProperty("getVersion", jsContext.createJSFunction(this, Method.create(String.class, PlayerAdapterHandler.class.getMethod("getVersion"))));
            jsPlayerAdapter.setProperty("getBitrate", jsContext.createJSFunction(this, Method.create(Integer.TYPE, PlayerAdapterHandler.class.getMethod("getBitrate"))));
            jsPlayerAdapter.setProperty("getPosition", jsContext.createJSFunction(this, Method.create(Double.TYPE, PlayerAdapterHandler.class.getMethod("getPosition"))));
            jsPlayerAdapter.setProperty("getDuration", jsContext.createJSFunction(this, Method.create(Double.TYPE, PlayerAdapterHandler.class.getMethod("getDuration"))));
            jsPlayerAdapter.setProperty("getCapabilities", jsContext.createJSFunction(this, Method.create(JSValue.class, PlayerAdapterHandler.class.getMethod("getCapabilities"))));
            // Exposing detachPlayer lets script code clear jsPlayerAdapter on the Java side. After
            // that, every notification from Java becomes a no-op.
            jsPlayerAdapter.setProperty("detachPlayer", jsContext.createJSFunction(this, Method.create(Void.class, PlayerAdapterHandler.class.getMethod("detachPlayer"))));
            jsPlayerAdapter.setProperty("initSessionPlayerObjects", jsContext.createJSFunction(this, Method.create(Void.class, PlayerAdapterHandler.class.getMethod("initSessionPlayerObjects"))));
            jsPlayerAdapter.setProperty("releaseSessionPlayerObjects", jsContext.createJSFunction(this, Method.create(Void.class, PlayerAdapterHandler.class.getMethod("releaseSessionPlayerObjects"))));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Default volume of 1.0 for subclasses that do not override this. Note that attachPlayer does
     * not expose it to JS.
     */
    public double getVolume() {
        return 1.0d;
    }

    public final JSObject getJSPlayerAdapter() {
        return this.jsPlayerAdapter;
    }

    public final void setJSPlayerAdapter(JSObject jsPlayerAdapter) {
        this.jsPlayerAdapter = jsPlayerAdapter;
    }

    /**
     * Each notify or set method captures its arguments in a lambda and lets coreExecutor run the
     * static helper. That helper touches the adapter only on the executor, never on the caller's
     * thread.
     */
    public final void notifyClose() {
        this.coreExecutor.runAndWait(() -> runNotifyClose(this));
    }

    public final void onDashEvent(String data) {
        this.coreExecutor.runAndWait(() -> runOnDashEvent(this, data));
    }

    public final void notifyLoading() {
        this.coreExecutor.runAndWait(() -> runNotifyLoading(this));
    }

    public final void notifyFirstImage() {
        this.coreExecutor.runAndWait(() -> runNotifyFirstImage(this));
    }

    public final void notifyPause() {
        this.coreExecutor.runAndWait(() -> runNotifyPause(this));
    }

    public final void notifyVolumeChanged(double volume) {
        this.coreExecutor.runAndWait(() -> runNotifyVolumeChanged(this, volume));
    }

    public final void notifyResume() {
        this.coreExecutor.runAndWait(() -> runNotifyResume(this));
    }

    public final void notifySeek(long start, long end) {
        this.coreExecutor.runAndWait(() -> runNotifySeek(this, start, end));
    }

    public final void notifyLayerSwitch(int bitrate) {
        this.coreExecutor.runAndWait(() -> runNotifyLayerSwitch(this, bitrate));
    }

    public final void notifyStallStart() {
        this.coreExecutor.runAndWait(() -> runNotifyStallStart(this));
    }

    public final void notifyStallEnd(boolean bIsPlaying) {
        this.coreExecutor.runAndWait(() -> runNotifyStallEnd(this, bIsPlaying));
    }

    public final void notifyPlayerError(int errorCode, String message) {
        this.coreExecutor.runAndWait(() -> runNotifyPlayerError(this, errorCode, message));
    }

    public final void setPlayerErrorCode(String playerErrorCode) {
        this.coreExecutor.runAndWait(() -> runSetPlayerErrorCode(this, playerErrorCode));
    }

    public final void notifyPrecacheEnded() {
        this.coreExecutor.runAndWait(() -> runNotifyPrecacheEnded(this));
    }

    public final void setStatusCode(int statusCode) {
        this.coreExecutor.runAndWait(() -> runSetStatusCode(this, statusCode));
    }

    public final void setCustomParameter(String key, String value) {
        this.coreExecutor.runAndWait(() -> runSetCustomParameter(this, key, value));
    }

    /**
     * The holder starts at 0 and is only written when an adapter is attached. With no adapter,
     * this returns 0 rather than failing.
     */
    public final long getManifestInitDate() {
        final AtomicLong manifestInitDate = new AtomicLong(0L);
        this.coreExecutor.runAndWait(() -> readManifestInitDate(this, manifestInitDate));
        return manifestInitDate.get();
    }

    public final long getDeviceInitDate() {
        final AtomicLong deviceInitDate = new AtomicLong(0L);
        this.coreExecutor.runAndWait(() -> readDeviceInitDate(this, deviceInitDate));
        return deviceInitDate.get();
    }

    /**
     * Same pattern as the date getters, using an AtomicBoolean. Without an adapter the result is
     * false, so a detached handler reports not buffering, not started and not playing.
     */
    public final boolean isBuffering() {
        final AtomicBoolean buffering = new AtomicBoolean(false);
        this.coreExecutor.runAndWait(() -> readBuffering(this, buffering));
        return buffering.get();
    }

    public final boolean isStarted() {
        final AtomicBoolean started = new AtomicBoolean(false);
        this.coreExecutor.runAndWait(() -> readStarted(this, started));
        return started.get();
    }

    public final boolean isPlaying() {
        final AtomicBoolean playing = new AtomicBoolean(false);
        this.coreExecutor.runAndWait(() -> readPlaying(this, playing));
        return playing.get();
    }


    /**
     * This hook and the three below are empty by default. They are non-final, so subclasses may
     * override them.
     */
    public void attachPlayerFromSmartLibSingleton() {
    }

    public void attachPlayerOnSameThread(Object player, Object extra) {
    }

    public void detachPlayerFromSmartLibSingleton() {
    }

    public void detachPlayerOnSameThread() {
    }

    /**
     * Only drops the reference to the adapter; the JS object itself is not changed. attachPlayer
     * also installs this method on the adapter as detachPlayer.
     */
    public void detachPlayer() {
        this.jsPlayerAdapter = null;
    }

    /**
     * Calls adapter.notifyClose with the adapter as this.
     */
    public static final void runNotifyClose(PlayerAdapterHandler playerAdapterHandler) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            adapter.getProperty("notifyClose").cast(JSFunction.class).invoke(playerAdapterHandler.jsPlayerAdapter);
        }
        // Runs QuickJS jobs queued by the script, such as promise continuations, even when no
        // adapter is attached. Only this helper and runNotifyLoading drain jobs; the other
        // notifications leave queued work for a later drain.
        QuickJSUtils.executePendingJobs(playerAdapterHandler.jsContext);
    }

    /**
     * Forwards a DASH event string to handler.adSession.onDashEvent. It assumes handler is an
     * object, since it casts it without checking.
     */
    public static final void runOnDashEvent(PlayerAdapterHandler playerAdapterHandler, String data) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            JSValue property = adapter.getProperty("handler").cast(JSObject.class).getProperty("adSession");
            // When there is no ad session, adSession reads back as undefined and the event is
            // dropped. Any other value is cast to an object and its onDashEvent is called with
            // adSession as this.
            if (!(property instanceof JSUndefined)) {
                property.cast(JSObject.class).getProperty("onDashEvent").cast(JSFunction.class).invoke(property, playerAdapterHandler.jsContext.createJSString(data));
            }
        }
    }

    /**
     * Like runNotifyClose, it invokes the adapter function and then drains pending jobs, whether
     * or not an adapter is present.
     */
    public static final void runNotifyLoading(PlayerAdapterHandler playerAdapterHandler) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            adapter.getProperty("notifyLoading").cast(JSFunction.class).invoke(adapter);
        }
        QuickJSUtils.executePendingJobs(playerAdapterHandler.jsContext);
    }

    public static final void runNotifyFirstImage(PlayerAdapterHandler playerAdapterHandler) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            adapter.getProperty("notifyFirstImage").cast(JSFunction.class).invoke(adapter);
        }
    }

    public static final void runNotifyPause(PlayerAdapterHandler playerAdapterHandler) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            adapter.getProperty("notifyPause").cast(JSFunction.class).invoke(playerAdapterHandler.jsPlayerAdapter);
        }
    }

    /**
     * Java primitives are wrapped through jsContext before the call. Here the double volume
     * becomes a JS number; seek bounds, bitrate and error codes are wrapped the same way below.
     */
    public static final void runNotifyVolumeChanged(PlayerAdapterHandler playerAdapterHandler, double volume) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            adapter.getProperty("notifyVolumeChanged").cast(JSFunction.class).invoke(playerAdapterHandler.jsPlayerAdapter, playerAdapterHandler.jsContext.createJSNumber(volume));
        }
    }

    public static final void runNotifyResume(PlayerAdapterHandler playerAdapterHandler) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            adapter.getProperty("notifyResume").cast(JSFunction.class).invoke(playerAdapterHandler.jsPlayerAdapter);
        }
    }

    public static final void runNotifySeek(PlayerAdapterHandler playerAdapterHandler, long start, long end) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            adapter.getProperty("notifySeek").cast(JSFunction.class).invoke(playerAdapterHandler.jsPlayerAdapter, playerAdapterHandler.jsContext.createJSNumber(start), playerAdapterHandler.jsContext.createJSNumber(end));
        }
    }

    public static final void runNotifyLayerSwitch(PlayerAdapterHandler playerAdapterHandler, int bitrate) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            adapter.getProperty("notifyLayerSwitch").cast(JSFunction.class).invoke(playerAdapterHandler.jsPlayerAdapter, playerAdapterHandler.jsContext.createJSNumber(bitrate));
        }
    }

    public static final void runNotifyStallStart(PlayerAdapterHandler playerAdapterHandler) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            adapter.getProperty("notifyStallStart").cast(JSFunction.class).invoke(playerAdapterHandler.jsPlayerAdapter);
        }
    }

    public static final void runNotifyStallEnd(PlayerAdapterHandler playerAdapterHandler, boolean bIsPlaying) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            adapter.getProperty("notifyStallEnd").cast(JSFunction.class).invoke(playerAdapterHandler.jsPlayerAdapter, playerAdapterHandler.jsContext.createJSBoolean(bIsPlaying));
        }
    }

    public static final void runNotifyPlayerError(PlayerAdapterHandler playerAdapterHandler, int errorCode, String message) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            adapter.getProperty("notifyPlayerError").cast(JSFunction.class).invoke(playerAdapterHandler.jsPlayerAdapter, playerAdapterHandler.jsContext.createJSNumber(errorCode), playerAdapterHandler.jsContext.createJSString(message));
        }
    }

    /**
     * Writes into handler.sessionReport instead of calling a function.
     */
    public static final void runSetStatusCode(PlayerAdapterHandler playerAdapterHandler, int statusCode) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        // A null adapter or a handler that is not an object both make the instanceof test fail.
        // Example: with no adapter, property is null, so control falls through to the warning and
        // nothing is written.
        JSValue property = adapter != null ? adapter.getProperty("handler") : null;
        if (property instanceof JSObject) {
            ((JSObject) property).getProperty("sessionReport").cast(JSObject.class).setProperty("statusCode", playerAdapterHandler.jsContext.createJSNumber(statusCode));
            return;
        }

        // The log tag is a fixed string that is not derived from this class. The warning is the
        // only trace of a dropped status code.
        LoggerManager.Companion.getInstance().printWarnLogs("BpkPlayerAdapterHandler", "Session is undefined, status code not set");
    }

    /**
     * Same guard and fallback as runSetStatusCode, but writes the string field playerErrorCode.
     */
    public static final void runSetPlayerErrorCode(PlayerAdapterHandler playerAdapterHandler, String playerErrorCode) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        JSValue property = adapter != null ? adapter.getProperty("handler") : null;

        if (property instanceof JSObject) {
            ((JSObject) property).getProperty("sessionReport").cast(JSObject.class).setProperty("playerErrorCode", playerAdapterHandler.jsContext.createJSString(playerErrorCode));
            return;
        }
        LoggerManager.Companion.getInstance().printWarnLogs("BpkPlayerAdapterHandler", "Session is undefined, player error code not set");
    }

    public static final void runNotifyPrecacheEnded(PlayerAdapterHandler playerAdapterHandler) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            adapter.getProperty("notifyPrecacheEnded").cast(JSFunction.class).invoke(adapter);
        }
    }

    /**
     * Passes key and value as two JS string arguments to adapter.setCustomParameter, with the
     * adapter as this.
     */
    public static final void runSetCustomParameter(PlayerAdapterHandler playerAdapterHandler, String key, String value) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            adapter.getProperty("setCustomParameter").cast(JSFunction.class).invoke(playerAdapterHandler.jsPlayerAdapter, playerAdapterHandler.jsContext.createJSString(key), playerAdapterHandler.jsContext.createJSString(value));
        }
    }

    /**
     * Reads handler.manifestInitDate as a JS number and stores it as a long. Unlike the setters
     * above, this path does not check that handler is an object before casting.
     */
    public static final void readManifestInitDate(PlayerAdapterHandler playerAdapterHandler, AtomicLong manifestInitDate) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            manifestInitDate.set(adapter.getProperty("handler").cast(JSObject.class).getProperty("manifestInitDate").cast(JSNumber.class).getLong());
        }
    }

    public static final void readDeviceInitDate(PlayerAdapterHandler playerAdapterHandler, AtomicLong deviceInitDate) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            deviceInitDate.set(adapter.getProperty("handler").cast(JSObject.class).getProperty("deviceInitDate").cast(JSNumber.class).getLong());
        }
    }

    /**
     * Walks handler.metricsManager.buffering, casting at each step. The readStarted and
     * readPlaying helpers below follow the same path to their own flags.
     */
    public static final void readBuffering(PlayerAdapterHandler playerAdapterHandler, AtomicBoolean buffering) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            buffering.set(adapter.getProperty("handler").cast(JSObject.class).getProperty("metricsManager").cast(JSObject.class).getProperty("buffering").cast(JSBoolean.class).getBoolean());
        }
    }

    public static final void readStarted(PlayerAdapterHandler playerAdapterHandler, AtomicBoolean started) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            started.set(adapter.getProperty("handler").cast(JSObject.class).getProperty("metricsManager").cast(JSObject.class).getProperty("started").cast(JSBoolean.class).getBoolean());
        }
    }

    public static final void readPlaying(PlayerAdapterHandler playerAdapterHandler, AtomicBoolean playing) {
        JSObject adapter = playerAdapterHandler.jsPlayerAdapter;
        if (adapter != null) {
            playing.set(adapter.getProperty("handler").cast(JSObject.class).getProperty("metricsManager").cast(JSObject.class).getProperty("playing").cast(JSBoolean.class).getBoolean());
        }
    }

    /**
     * Executor and context are fetched from the CoreEngine singleton once, so a subclass instance
     * keeps using the pair that existed when it was constructed.
     */
    public PlayerAdapterHandler() {
        this.coreExecutor = CoreEngine.Companion.getInstance().getCoreExecutor();
        this.jsContext = CoreEngine.Companion.getInstance().getJSContext();
    }
}
