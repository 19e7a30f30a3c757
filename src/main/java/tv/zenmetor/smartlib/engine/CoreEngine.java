/*
 * Hosts one process-wide QuickJS engine. init stores the context and sets up the ad manager on the
 * calling thread. It then runs loadEngine on the core executor, which evaluates the bundled
 * script, wraps its global smartlib object in a CoreSingleton and registers native handler objects
 * under fixed names. After that task, init activates the OMSDK plugin, starts the app state
 * manager and only then sets the initialized flag that LoggerManager checks. getManager and
 * getSingleton queue lookups on the same executor and hand the JS object to a callback there.
 * release queues teardown, shuts the executor down and installs a fresh one.
 */
package tv.zenmetor.smartlib.engine;

import android.content.Context;
import android.content.res.AssetManager;

import bridge.CoreSingleton;

import com.hippo.quickjs.android.JSObject;

import core.CoreExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kotlin.UninitializedPropertyAccessException;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.motorjs.JSRuntime;
import tv.zenmetor.motorjs.QuickJS;
import tv.zenmetor.smartlib.ad.InternalAdManager;
import tv.zenmetor.smartlib.engine.executor.CoreJSCallback;
import tv.zenmetor.smartlib.engine.executor.CoreWorker;
import tv.zenmetor.smartlib.engine.manager.AppStateManager;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;
import tv.zenmetor.smartlib.engine.player.PlayerManagerHandler;
import tv.zenmetor.smartlib.engine.system.CacheHandler;
import tv.zenmetor.smartlib.engine.system.LoggerHandler;
import tv.zenmetor.smartlib.engine.system.MdnsHandler;
import tv.zenmetor.smartlib.engine.system.RequestHandler;
import tv.zenmetor.smartlib.plugins.omsdk.OMSDKPlugin;

public final class CoreEngine {
    public static final CoreEngineCompanion Companion = new CoreEngineCompanion();
    /**
     * Created eagerly when the class loads, so getInstance never constructs anything and every
     * caller shares this one engine.
     */
    public static final CoreEngine instance = new CoreEngine();
    public Context context;
    /**
     * Replaced with a new CoreExecutor by release, so a later init starts a fresh executor rather
     * than the one that was shut down.
     */
    public CoreExecutor coreExecutor = new CoreExecutor();
    public CoreSingleton coreSingleton;
    public JSContext jsContext;
    public JSRuntime jsRuntime;
    /**
     * Read from the LoggerManager instance current when this engine is constructed; a later
     * LoggerManager.setInstance does not change the handler registered with JS.
     */
    public final LoggerHandler loggerHandler = LoggerManager.Companion.getInstance().getLoggerHandler();
    public AppStateManager appStateManager;
    public CacheHandler cacheHandler;
    public InternalAdManager internalAdManager;
    /**
     * Set last in init and cleared first in release; LoggerManager.printLogs uses it to choose
     * between the JS logger and the local handler.
     */
    public boolean initialized;
    public MdnsHandler mdnsHandler;
    public OMSDKPlugin omsdkPlugin;
    public PlayerManagerHandler playerManager;
    public RequestHandler requestHandler;
    public CoreWorker worker;

    public static final class CoreEngineCompanion {
        private CoreEngineCompanion() {
        }

        public final synchronized CoreEngine getInstance() {
            return instance;
        }
    }

    /**
     * Teardown queued by release; the JS context is closed before the runtime that created it,
     * after the handlers that were built on that context.
     */
    public static final void releaseOnExecutor(CoreEngine engine) {
        engine.mdnsHandler.release();
        engine.getInternalAdManager().release();
        engine.omsdkPlugin.release();
        engine.getJSContext().close();
        engine.jsRuntime.close();
    }

    // Runs on the core executor: loads the JS bundle and registers the native managers.
    public static final void loadEngine(CoreEngine engine, Context applicationContext, long startTime) {
        QuickJS quickJS = new QuickJS.Builder().build();
        engine.jsRuntime = quickJS.createJSRuntime();
        engine.jsRuntime.setMaxStackSize(10000000);
        engine.jsContext = engine.jsRuntime.createJSContext();
        JSContext jsContext = engine.getJSContext();
        String script;
        try {
            AssetManager assets = applicationContext.getAssets();
            InputStream stream;
            try {
                stream = assets.open("smartlib.min.js");
            } catch (IOException e) {
                e.printStackTrace();
                stream = null;
            }
            int size = stream.available();
            byte[] bytes = new byte[size];
            stream.read(bytes);
            stream.close();
            script = new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            script = null;
        }
        // The script must define a global named smartlib, because the next line reads that
        // property and every register call below stores into the CoreSingleton built from it.
        jsContext.evaluate(script, "smartlib.js");
        JSObject module = engine.getJSContext().getGlobalObject().getProperty("smartlib").cast(JSObject.class);
        engine.coreSingleton = new CoreSingleton(module);
        LoggerManager loggerManager = LoggerManager.Companion.getInstance();
        String tag = "BpkCoreEngine";
        // initialized is still false while this runs, so LoggerManager sends this message to its
        // local handler rather than to JS.
        loggerManager.printDebugLogs(tag, "Registering system functions...");
        engine.worker = new CoreWorker(engine);
        // These registered names are what getSingleton looks up; LoggerManager relies on
        // "LoggerManager" being registered here.
        engine.getCoreSingleton().register("LoggerManager", engine.loggerHandler.createJSObject(engine.getJSContext()));
        engine.requestHandler = new RequestHandler(engine.getContext(), engine.getJSContext());
        engine.getCoreSingleton().register("RequestManager", engine.getRequestHandler().createJSObject());
        engine.mdnsHandler = new MdnsHandler(engine.getContext(), engine);
        engine.getCoreSingleton().register("MdnsManager", engine.mdnsHandler.createJSObject());
        // The ad manager was constructed by init on the calling thread before this task was
        // queued, so this getter finds it set.
        engine.getInternalAdManager().init();
        OMSDKPlugin plugin = new OMSDKPlugin(engine.getContext(), engine);
        engine.omsdkPlugin = plugin;
        plugin.init();
        engine.playerManager = new PlayerManagerHandler(engine.getJSContext());
        engine.getCoreSingleton().register("PlayerManager", engine.getPlayerManager().createJSObject());
        engine.cacheHandler = new CacheHandler(engine.getContext(), engine.getJSContext());
        engine.getCoreSingleton().register("CacheManager", engine.cacheHandler.createJSObject());
        // startTime was taken in init before the task was queued, so the figure includes waiting
        // for the executor; e.g. startTime 1000 and now 1250 logs "Took 250ms to load".
        loggerManager.printDebugLogs(tag, "Took " + (System.currentTimeMillis() - startTime) + "ms to load");
    }

    /**
     * Runs on the executor via getManager: reads the SmartLib entry of the core singleton, takes
     * its property with the given name, casts it to JSObject and passes it to the callback.
     */
    public static final void resolveManager(CoreEngine engine, String name, CoreJSCallback callback) {
        CoreSingleton singleton = engine.getCoreSingleton();
        JSObject jsManager = singleton.get("SmartLib").getProperty(name).cast(JSObject.class);
        callback.run(jsManager);
    }

    /**
     * Runs on the executor via getSingleton and passes the registered object straight to the
     * callback, without the SmartLib indirection used by resolveManager.
     */
    public static final void resolveSingleton(CoreJSCallback callback, CoreEngine engine, String name) {
        callback.run(engine.getCoreSingleton().get(name));
    }

    public static final synchronized CoreEngine getInstance() {
        return Companion.getInstance();
    }

    /**
     * Like the other getters for fields set during init, this throws
     * UninitializedPropertyAccessException instead of returning null.
     */
    public final Context getContext() {
        Context context = this.context;
        if (context != null) {
            return context;
        }
        throw new UninitializedPropertyAccessException("lateinit property context has not been initialized");
    }

    public final CoreExecutor getCoreExecutor() {
        return this.coreExecutor;
    }

    public final CoreSingleton getCoreSingleton() {
        CoreSingleton singleton = this.coreSingleton;
        if (singleton != null) {
            return singleton;
        }
        throw new UninitializedPropertyAccessException("lateinit property coreSingleton has not been initialized");
    }

    public final InternalAdManager getInternalAdManager() {
        InternalAdManager internalAdManager = this.internalAdManager;
        if (internalAdManager != null) {
            return internalAdManager;
        }
        throw new UninitializedPropertyAccessException("lateinit property internalAdManager has not been initialized");
    }

    public final JSContext getJSContext() {
        JSContext jsContext = this.jsContext;
        if (jsContext != null) {
            return jsContext;
        }
        throw new UninitializedPropertyAccessException("lateinit property jsContext has not been initialized");
    }

    /**
     * Returns at once; the callback runs later on the core executor thread, not on the caller's
     * thread.
     */
    public final void getManager(String name, CoreJSCallback callback) {
        this.coreExecutor.submit(() -> resolveManager(this, name, callback));
    }

    public final PlayerManagerHandler getPlayerManager() {
        PlayerManagerHandler playerManagerHandler = this.playerManager;
        if (playerManagerHandler != null) {
            return playerManagerHandler;
        }
        throw new UninitializedPropertyAccessException("lateinit property playerManager has not been initialized");
    }

    public final RequestHandler getRequestHandler() {
        RequestHandler requestHandler = this.requestHandler;
        if (requestHandler != null) {
            return requestHandler;
        }
        throw new UninitializedPropertyAccessException("lateinit property requestHandler has not been initialized");
    }

    /**
     * Asynchronous like getManager; the callback receives the object registered under name, e.g.
     * "LoggerManager".
     */
    public final void getSingleton(String name, CoreJSCallback callback) {
        this.coreExecutor.submit(() -> resolveSingleton(callback, this, name));
    }

    public final CoreWorker getWorker() {
        CoreWorker coreWorker = this.worker;
        if (coreWorker != null) {
            return coreWorker;
        }
        throw new UninitializedPropertyAccessException("lateinit property worker has not been initialized");
    }

    /**
     * Synchronized and idempotent: a second call after a successful init returns at the flag check
     * without reloading.
     */
    public final synchronized void init(Context applicationContext) {
        if (this.initialized) {
            return;
        }
        long loadTime = System.currentTimeMillis();
        LoggerManager logger = LoggerManager.Companion.getInstance();
        String tag = "BpkCoreEngine";
        logger.printDebugLogs(tag, "Loading engine...");
        logger.printDebugLogs(tag, "Version: 44d4f3d");
        // Must come before constructing InternalAdManager, since getContext throws until the
        // context is set.
        setContext(applicationContext);

        this.internalAdManager = new InternalAdManager(getContext(), this);
        this.internalAdManager.initOnSameThread();

        // omsdkPlugin is assigned inside loadEngine, so the activate call below depends on this
        // task having run by the time await returns.
        this.coreExecutor.start(() -> loadEngine(this, applicationContext, loadTime));
        this.coreExecutor.await();
        this.omsdkPlugin.activate();
        // Started only after the engine has loaded, so its manager can use the registered JS
        // objects.
        this.appStateManager = new AppStateManager(applicationContext, this);
        this.appStateManager.start();
        this.initialized = true;
    }

    public final boolean isInitialized() {
        return this.initialized;
    }

    /**
     * The flag is cleared first so LoggerManager stops routing logs to JS, and the teardown task
     * is submitted before shutdown so it is already queued when the executor stops.
     */
    public final void release() {
        if (this.initialized) {
            this.initialized = false;

            this.coreExecutor.submit(() -> releaseOnExecutor(this));
            this.appStateManager.stop();
            this.coreExecutor.shutdown();
            this.coreExecutor = new CoreExecutor();
        }
    }

    public final void setContext(Context context) {
        this.context = context;
    }
}
