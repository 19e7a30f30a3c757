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

/**
 * Bridges a native player to a JS player adapter. Subclasses supply the player values, and this
 * class forwards player events into JS on the core executor.
 */
public abstract class PlayerAdapterHandler {
    public static final PlayerAdapterHandlerCompanion Companion = new PlayerAdapterHandlerCompanion();
    public final CoreExecutor coreExecutor;
    public JSObject jsPlayerAdapter;
    public final JSContext jsContext;

    public static final class PlayerAdapterHandlerCompanion {
        private PlayerAdapterHandlerCompanion() {
        }
    }

    public abstract boolean checkPlayer(Object obj, Object obj2);

    public abstract int getBitrate();

    public abstract JSValue getCapabilities();

    public abstract double getDuration();

    public abstract String getName();

    public abstract double getPosition();

    public abstract String getVersion();

    public abstract void initSessionPlayerObjects();

    public abstract void releaseSessionPlayerObjects();

    // Exposes the player callbacks of this handler as functions on the JS adapter object.
    public boolean attachPlayer(JSObject jsPlayerAdapter, Object player, Object object) {
        // The adapter is stored before any function is registered, so callbacks from JS and
        // notifications both refer to this same object.
        this.jsPlayerAdapter = jsPlayerAdapter;

        try {
            // Each method is looked up on PlayerAdapterHandler, not on the subclass, so the
            // abstract declarations are always found. Invoking them on this still runs the
            // subclass override.
            jsPlayerAdapter.setProperty("getName", jsContext.createJSFunction(this, Method.create(String.class, PlayerAdapterHandler.class.getMethod("getName"))));
            jsPlayerAdapter.setProperty("getVersion", jsContext.createJSFunction(this, Method.create(String.class, PlayerAdapterHandler.class.getMethod("getVersion"))));
            jsPlayerAdapter.setProperty("getBitrate", jsContext.createJSFunction(this, Method.create(Integer.TYPE, PlayerAdapterHandler.class.getMethod("getBitrate"))));
            jsPlayerAdapter.setProperty("getPosition", jsContext.createJSFunction(this, Method.create(Double.TYPE, PlayerAdapterHandler.class.getMethod("getPosition"))));
            jsPlayerAdapter.setProperty("getDuration", jsContext.createJSFunction(this, Method.create(Double.TYPE, PlayerAdapterHandler.class.getMethod("getDuration"))));
            jsPlayerAdapter.setProperty("getCapabilities", jsContext.createJSFunction(this, Method.create(JSValue.class, PlayerAdapterHandler.class.getMethod("getCapabilities"))));
            // JS can call detachPlayer itself. After that, jsPlayerAdapter is null and every
            // notify and read below becomes a no-op.
            jsPlayerAdapter.setProperty("detachPlayer", jsContext.createJSFunction(this, Method.create(Void.class, PlayerAdapterHandler.class.getMethod("detachPlayer"))));
            jsPlayerAdapter.setProperty("initSessionPlayerObjects", jsContext.createJSFunction(this, Method.create(Void.class, PlayerAdapterHandler.class.getMethod("initSessionPlayerObjects"))));
            jsPlayerAdapter.setProperty("releaseSessionPlayerObjects", jsContext.createJSFunction(this, Method.create(Void.class, PlayerAdapterHandler.class.getMethod("releaseSessionPlayerObjects"))));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The default is full volume. Subclasses may override this; attachPlayer does not expose it to
     * JS.
     */
    public double getVolume() {
        return 1.0d;
    }

    public final JSObject getJSPlayerAdapter() {
        return this.jsPlayerAdapter;
    }

    public final void setJSPlayerAdapter(JSObject jSObject) {
        this.jsPlayerAdapter = jSObject;
    }

    /**
     * All notifications go through runAndWait, so JS is only touched on the core executor thread
     * and the caller blocks until the callback returns.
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
     * The lambda cannot assign a local, so the value read on the executor thread comes back
     * through an AtomicLong. runAndWait blocks until that read is done. If no adapter is attached,
     * the caller gets the initial 0.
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
     * Same pattern as getManifestInitDate. The answer is false when no adapter is attached, so
     * false can also mean "detached".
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


    public void attachPlayerFromSmartLibSingleton() {
    }

    public void attachPlayerOnSameThread(Object player, Object extra) {
    }

    public void detachPlayerFromSmartLibSingleton() {
    }

    public void detachPlayerOnSameThread() {
    }

    /**
     * Clearing the reference is what stops later notifications. Nothing in this method calls into
     * JS.
     */
    public void detachPlayer() {
        this.jsPlayerAdapter = null;
    }

    /**
     * A static form taking the handler explicitly, used by the lambda in notifyClose.
     */
    public static final void runNotifyClose(PlayerAdapterHandler this$0) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            jSObject.getProperty("notifyClose").cast(JSFunction.class).invoke(this$0.jsPlayerAdapter, new JSValue[0]);
        }
        // Pending JS jobs are drained even when no adapter is attached. This lets async work
        // queued by notifyClose, or queued earlier, run before runAndWait returns. Only close and
        // loading do this drain; the other notifications leave queued jobs for a later drain.
        QuickJSUtils.executePendingJobs(this$0.jsContext);
    }

    public static final void runOnDashEvent(PlayerAdapterHandler this$0, String data) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            // The chain handler.adSession is looked up on every event. Only adSession is checked
            // for undefined; "handler" itself is cast with no check.
            JSValue property = jSObject.getProperty("handler").cast(JSObject.class).getProperty("adSession");
            // With no ad session, the DASH event is ignored. Unlike close and loading, pending
            // jobs are not drained here.
            if (!(property instanceof JSUndefined)) {
                property.cast(JSObject.class).getProperty("onDashEvent").cast(JSFunction.class).invoke(property, new JSValue[]{this$0.jsContext.createJSString(data)});
            }
        }
    }

    public static final void runNotifyLoading(PlayerAdapterHandler this$0) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            jSObject.getProperty("notifyLoading").cast(JSFunction.class).invoke(jSObject, new JSValue[0]);
        }
        // Same drain as in runNotifyClose, so promise work started by notifyLoading runs within
        // this call.
        QuickJSUtils.executePendingJobs(this$0.jsContext);
    }

    public static final void runNotifyFirstImage(PlayerAdapterHandler this$0) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            jSObject.getProperty("notifyFirstImage").cast(JSFunction.class).invoke(jSObject, new JSValue[0]);
        }
    }

    public static final void runNotifyPause(PlayerAdapterHandler this$0) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            jSObject.getProperty("notifyPause").cast(JSFunction.class).invoke(this$0.jsPlayerAdapter, new JSValue[0]);
        }
    }

    public static final void runNotifyVolumeChanged(PlayerAdapterHandler this$0, double volume) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            jSObject.getProperty("notifyVolumeChanged").cast(JSFunction.class).invoke(this$0.jsPlayerAdapter, new JSValue[]{this$0.jsContext.createJSNumber(volume)});
        }
    }

    public static final void runNotifyResume(PlayerAdapterHandler this$0) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            jSObject.getProperty("notifyResume").cast(JSFunction.class).invoke(this$0.jsPlayerAdapter, new JSValue[0]);
        }
    }

    public static final void runNotifySeek(PlayerAdapterHandler this$0, long start, long end) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            jSObject.getProperty("notifySeek").cast(JSFunction.class).invoke(this$0.jsPlayerAdapter, new JSValue[]{this$0.jsContext.createJSNumber(start), this$0.jsContext.createJSNumber(end)});
        }
    }

    public static final void runNotifyLayerSwitch(PlayerAdapterHandler this$0, int bitrate) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            jSObject.getProperty("notifyLayerSwitch").cast(JSFunction.class).invoke(this$0.jsPlayerAdapter, new JSValue[]{this$0.jsContext.createJSNumber(bitrate)});
        }
    }

    public static final void runNotifyStallStart(PlayerAdapterHandler this$0) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            jSObject.getProperty("notifyStallStart").cast(JSFunction.class).invoke(this$0.jsPlayerAdapter, new JSValue[0]);
        }
    }

    public static final void runNotifyStallEnd(PlayerAdapterHandler this$0, boolean bIsPlaying) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            jSObject.getProperty("notifyStallEnd").cast(JSFunction.class).invoke(this$0.jsPlayerAdapter, new JSValue[]{this$0.jsContext.createJSBoolean(bIsPlaying)});
        }
    }

    public static final void runNotifyPlayerError(PlayerAdapterHandler this$0, int errorCode, String message) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            jSObject.getProperty("notifyPlayerError").cast(JSFunction.class).invoke(this$0.jsPlayerAdapter, new JSValue[]{this$0.jsContext.createJSNumber(errorCode), this$0.jsContext.createJSString(message)});
        }
    }

    public static final void runSetStatusCode(PlayerAdapterHandler this$0, int statusCode) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        // A null adapter gives a null property, and null fails the instanceof check below. So a
        // detached handler falls through to the warning rather than throwing.
        JSValue property = jSObject != null ? jSObject.getProperty("handler") : null;
        if (property instanceof JSObject) {
            JSObject jSObject2 = (JSObject) property;
            // Writes straight into handler.sessionReport; sessionReport itself is not checked
            // before the cast.
            jSObject2.cast(JSObject.class).getProperty("sessionReport").cast(JSObject.class).setProperty("statusCode", this$0.jsContext.createJSNumber(statusCode));
            return;
        }

        // This is reached when the adapter is detached or when "handler" is not an object. The
        // status code is then dropped, not queued.
        LoggerManager.Companion.getInstance().printWarnLogs("BpkPlayerAdapterHandler", "Session is undefined, status code not set");
    }

    public static final void runSetPlayerErrorCode(PlayerAdapterHandler this$0, String playerErrorCode) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        JSValue property = jSObject != null ? jSObject.getProperty("handler") : null;

        if (property instanceof JSObject) {
            JSObject jSObject2 = (JSObject) property;
            jSObject2.cast(JSObject.class).getProperty("sessionReport").cast(JSObject.class).setProperty("playerErrorCode", this$0.jsContext.createJSString(playerErrorCode));
            return;
        }
        // Same fallback as runSetStatusCode: the error code is logged as dropped and not kept for
        // later.
        LoggerManager.Companion.getInstance().printWarnLogs("BpkPlayerAdapterHandler", "Session is undefined, player error code not set");
    }

    public static final void runNotifyPrecacheEnded(PlayerAdapterHandler this$0) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            jSObject.getProperty("notifyPrecacheEnded").cast(JSFunction.class).invoke(jSObject, new JSValue[0]);
        }
    }

    /**
     * The key and value are passed as two JS strings, in that order, to the adapter's
     * setCustomParameter.
     */
    public static final void runSetCustomParameter(PlayerAdapterHandler this$0, String key, String value) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            JSFunction jSFunction = jSObject.getProperty("setCustomParameter").cast(JSFunction.class);
            JSObject jSObject2 = this$0.jsPlayerAdapter;
            JSValue[] values = new JSValue[2];
            values[0] = this$0.jsContext.createJSString(key);
            values[1] = this$0.jsContext.createJSString(value);

            jSFunction.invoke(jSObject2, values);
        }
    }

    /**
     * Only runs on the core executor, through getManifestInitDate. The target is left untouched
     * when no adapter is attached.
     */
    public static final void readManifestInitDate(PlayerAdapterHandler this$0, AtomicLong manifestInitDate) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            manifestInitDate.set(jSObject.getProperty("handler").cast(JSObject.class).getProperty("manifestInitDate").cast(JSNumber.class).getLong());
        }
    }

    public static final void readDeviceInitDate(PlayerAdapterHandler this$0, AtomicLong deviceInitDate) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            deviceInitDate.set(jSObject.getProperty("handler").cast(JSObject.class).getProperty("deviceInitDate").cast(JSNumber.class).getLong());
        }
    }

    public static final void readBuffering(PlayerAdapterHandler this$0, AtomicBoolean buffering) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            // Reads handler.metricsManager.buffering. readStarted and readPlaying follow the same
            // path with the "started" and "playing" flags.
            buffering.set(jSObject.getProperty("handler").cast(JSObject.class).getProperty("metricsManager").cast(JSObject.class).getProperty("buffering").cast(JSBoolean.class).getBoolean());
        }
    }

    public static final void readStarted(PlayerAdapterHandler this$0, AtomicBoolean started) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            started.set(jSObject.getProperty("handler").cast(JSObject.class).getProperty("metricsManager").cast(JSObject.class).getProperty("started").cast(JSBoolean.class).getBoolean());
        }
    }

    public static final void readPlaying(PlayerAdapterHandler this$0, AtomicBoolean playing) {
        JSObject jSObject = this$0.jsPlayerAdapter;
        if (jSObject != null) {
            playing.set(jSObject.getProperty("handler").cast(JSObject.class).getProperty("metricsManager").cast(JSObject.class).getProperty("playing").cast(JSBoolean.class).getBoolean());
        }
    }

    /**
     * Both the executor and the JS context come from the CoreEngine singleton at construction. The
     * engine must already provide them when a subclass is created, and later changes to the engine
     * are not picked up.
     */
    public PlayerAdapterHandler() {
        this.coreExecutor = CoreEngine.Companion.getInstance().getCoreExecutor();
        this.jsContext = CoreEngine.Companion.getInstance().getJSContext();
    }
}
