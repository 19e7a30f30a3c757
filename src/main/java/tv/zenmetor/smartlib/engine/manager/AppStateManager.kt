/*
 * Tracks device and process state for the JavaScript side of CoreEngine: network connectivity,
 * media volume, foreground/background moves and device type. Each is delivered by calling a named
 * function on the "AppStateManager" singleton obtained through coreEngine.getSingleton. start()
 * registers a network callback and a settings observer, posts the process lifecycle registration
 * to the main thread, and sends device info. stop() undoes these registrations. Network state is
 * read from callbacks and from a 5-second poll on a single-thread scheduled executor. The poll
 * starts in start(), restarts on ON_START and on each network callback, and is cancelled on
 * ON_STOP and stop(). Volume is rechecked on a new thread whenever a system setting changes.
 */
package tv.zenmetor.smartlib.engine.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.hippo.quickjs.android.JSFunction
import com.hippo.quickjs.android.JSObject
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt
import tv.zenmetor.smartlib.engine.CoreEngine

internal class AppStateManager(context: Context, private val coreEngine: CoreEngine) :
    BroadcastReceiver(), LifecycleObserver {

    /**
     * Last STREAM_MUSIC volume seen by checkVolumeChange. Starting at 2, above the threshold of 1,
     * means a first reading of 0 or 1 pushes notifyMute, and any first reading above 1 pushes
     * nothing.
     */
    private var lastVolume = 2
    private var contentObserver: ContentObserver? = null
    private var activeNetworkType: String? = null
    /**
     * Uses the application context when there is one, and falls back to the given context if that
     * is null.
     */
    private val context = context.applicationContext ?: context

    /**
     * A single thread runs every scheduled poll, so two polls never run at the same time.
     */
    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()
    /**
     * Handle of the current fixed-rate poll. It is replaced by schedulePoll and cleared by
     * cancelPoll; both are synchronized, so at most one poll is scheduled at a time.
     */
    private var pollFuture: ScheduledFuture<*>? = null

    /**
     * Guards start(), so repeated calls do nothing until stop() clears it.
     */
    private var started = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Initialize target app state manager
     */
    fun start() {
        LoggerManager.instance?.printDebugLogs(TAG, "Initializing target app state manager...")
        // A second start() while running only logs. Registrations and device info happen once per
        // start/stop cycle.
        if (!started) {
            // Drops any earlier callback reference before registerNetworkCallbacks creates and
            // stores a new one.
            networkCallback = null
            registerNetworkCallbacks()
            registerSettingsObserver()

            // lifecycle observer should be added on the main thread
            Handler(Looper.getMainLooper()).post {
                registerLifecycleObserver(this)
            }

            // Print available networks
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.apply {
                // Logs each network's type and state once at start; null entries are skipped.
                allNetworkInfo.forEach { net ->
                    net?.apply {
                        LoggerManager.instance?.printDebugLogs(TAG, "Network:$typeName=$state")
                    }
                }
            }

            started = true

            // Detect type of device
            var deviceType = "smartphone"
            // Device type is decided from the engine singleton's context. If that context is null,
            // the default "smartphone" is sent.
            CoreEngine.getInstance().context?.apply {
                var isTv = false
                if (this.packageManager != null) {
                    // Either TV feature flag marks the device as a TV, which skips the screen-size
                    // check.
                    if (this.packageManager.hasSystemFeature("com.google.android.tv") || this.packageManager
                            .hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    ) {
                        isTv = true
                    }
                }
                if (isTv) {
                    deviceType = "tv"
                } else {
                    val dm = DisplayMetrics()
                    var isTablet = false
                    (this.getSystemService(Context.WINDOW_SERVICE) as WindowManager?)?.apply {
                        this.defaultDisplay.getMetrics(dm)
                        // Diagonal in inches from pixels per physical dpi. For example, 1080x1920
                        // at 400 dpi gives 2.7 and 4.8 inches, a diagonal of about 5.5, so
                        // "smartphone"; a diagonal of 6.5 inches or more counts as a tablet.
                        val x = dm.widthPixels / dm.xdpi
                        val y = dm.heightPixels / dm.ydpi
                        val screenInches = sqrt((x * x + y * y).toDouble())
                        isTablet = screenInches >= 6.5
                    }
                    if (isTablet) {
                        deviceType = "tablet"
                    }
                }
            }
            // setDeviceInfo and bind run inside the singleton callback, once per effective
            // start().
            coreEngine.getSingleton(
                "AppStateManager"
            ) { singleton ->
                sendDeviceInfo(
                    this,
                    deviceType,
                    singleton
                )
            }
        }
    }

    /**
     * Runs when the process lifecycle reaches ON_START. It restarts the poll, whose first run is
     * immediate, and then sends notifyForeground to JS.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        schedulePoll()

        // push event to JS
        coreEngine.getSingleton("AppStateManager") { pushForeground(it) }
    }

    /**
     * On ON_STOP the poll is cancelled before notifyBackground is pushed. Network callbacks can
     * still run updates and reschedule the poll while in the background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        cancelPoll()

        // push event to JS
        coreEngine.getSingleton("AppStateManager") { pushBackground(it) }
    }

    /**
     * Cancels any existing poll first, so repeated foreground events or callbacks never stack
     * schedules. The new poll runs updateNetworkState at once, then every 5 seconds.
     */
    @Synchronized
    private fun schedulePoll() {
        cancelPoll()
        pollFuture = executor.scheduleAtFixedRate({
            updateNetworkState()
        }, 0, 5, TimeUnit.SECONDS)
    }

    @Synchronized
    private fun cancelPoll() {
        // cancel(true) also interrupts a poll that is running at that moment.
        pollFuture?.cancel(true)
        pollFuture = null
    }

    /**
     * Network callbacks call this with a null intent. The state is refreshed at once on the
     * caller's thread, and the 5-second timer restarts from now, so no extra poll follows right
     * after.
     */
    override fun onReceive(ctx: Context, intent: Intent?) {
        cancelPoll()
        updateNetworkState()
        schedulePoll()
    }

    /**
     * Lifecycle removal is posted to the main thread like the addition. The network callback, poll
     * and settings observer are then removed, and started is cleared so start() can run again.
     */
    fun stop() {
        Handler(Looper.getMainLooper()).post { unregisterLifecycleObserver(this) }

        unregisterNetworkCallbacks()
        unregisterSettingsObserver()

        started = false
    }

    /**
     * Sends an immediate state update and starts polling before the callback exists. It then
     * listens to all networks matched by a default request, and both availability and loss go
     * through onReceive.
     */
    private fun registerNetworkCallbacks() {
        updateNetworkState()
        schedulePoll()
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (cm != null) {
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    this@AppStateManager.onReceive(this@AppStateManager.context, null)
                }

                override fun onLost(network: Network) {
                    this@AppStateManager.onReceive(this@AppStateManager.context, null)
                }
            }
            networkCallback = cb
            val req = NetworkRequest.Builder().build()
            cm.registerNetworkCallback(req, cb)
        }
    }

    /**
     * Unregisters only a callback this instance registered. It always clears the reference and
     * cancels the poll, even when there is no ConnectivityManager.
     */
    private fun unregisterNetworkCallbacks() {
        networkCallback?.apply {
            val cm =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            if (cm != null) {
                cm.unregisterNetworkCallback(this)
            }
        }
        networkCallback = null
        cancelPoll()
    }

    /**
     * Reads the volume once on a background thread, then observes Settings.System and all its
     * descendants on the main looper. Any setting change, not only a volume change, triggers a
     * recheck.
     */
    private fun registerSettingsObserver() {
        checkVolumeAsync()
        contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                onSettingsChanged(this@AppStateManager)
            }
        }
        context.contentResolver?.registerContentObserver(
            Settings.System.CONTENT_URI, true,
            contentObserver!!
        )
    }

    /**
     * The observer reference is kept after unregistering; the next start() replaces it with a new
     * one.
     */
    private fun unregisterSettingsObserver() {
        contentObserver?.apply {
            context.contentResolver?.unregisterContentObserver(this)
        }
    }

    /**
     * Each check runs on its own new thread, off the main looper that delivers observer changes.
     * checkVolumeChange is synchronized, so overlapping checks compare and store lastVolume one at
     * a time.
     */
    private fun checkVolumeAsync() {
        Thread{
            checkVolumeChange(this)
        }.start()
    }

    /**
     * Logs and records the active interface only when a connected interface differs from
     * activeNetworkType, but notifies JS on every call. Connected sends notifyNetworkAvailable
     * with the networkType code, while disconnected or no active network sends notifyNetworkLost.
     * Other states, such as connecting, send nothing.
     */
    private fun updateNetworkState() {
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.apply {
            val activeInfo = activeNetworkInfo
            if (activeInfo != null && activeInfo.state == NetworkInfo.State.CONNECTED && (activeNetworkType == null ||
                        activeNetworkType != activeInfo.typeName)
            ) {

                allNetworkInfo.forEach { net ->
                    net?.apply {
                        LoggerManager.instance?.printDebugLogs(
                            TAG,
                            "Network:$typeName=$state"
                        )
                    }
                }
                LoggerManager.instance?.printDebugLogs(
                    TAG,
                    "Network:Active interface: ${activeInfo.typeName}=${activeInfo.state}"
                )
                activeNetworkType = activeInfo.typeName
            }

            if (activeInfo != null) {
                if (activeInfo.state == NetworkInfo.State.CONNECTED) {
                    // The code is computed now, on the calling thread, and captured for the
                    // notifying thread.
                    val networkType = networkType
                    // Each JS call gets its own new thread, so every 5-second tick starts one
                    // thread.
                    object : Thread() {
                        override fun run() {
                            coreEngine.getSingleton(
                                "AppStateManager"
                            ) { notifyNetworkAvailable(this@AppStateManager, networkType, it) }
                        }
                    }.start()
                } else if (activeInfo.state == NetworkInfo.State.DISCONNECTED) {
                    // activeNetworkType is cleared on loss, so the next connection, even of the
                    // same type, is logged again.
                    if (activeNetworkType != null) {
                        allNetworkInfo.forEach { net ->
                            net?.apply {
                                LoggerManager.instance?.printDebugLogs(
                                    TAG,
                                    "Network:$typeName=$state"
                                )
                            }
                        }
                        activeNetworkType = null
                    }
                    object : Thread() {
                        override fun run() {
                            coreEngine.getSingleton(
                                "AppStateManager"
                            ) { notifyNetworkLost(it) }
                        }
                    }.start()
                }
            } else {
                // Having no active network at all is treated like a disconnect.
                if (activeNetworkType != null) {
                    allNetworkInfo.forEach { net ->
                        net?.apply {
                            LoggerManager.instance?.printDebugLogs(
                                TAG,
                                "Network:$typeName=$state"
                            )
                        }
                    }
                    activeNetworkType = null
                }
                object : Thread() {
                    override fun run() {
                        coreEngine.getSingleton(
                            "AppStateManager"
                        ) { notifyNetworkLost(it) }
                    }
                }.start()
            }
        }
    }

    /**
     * Numeric connection code for JS. 0 means disconnected and 10 means Wi-Fi without connection
     * info. 11 is Wi-Fi below 5000 MHz (2412 gives 11) and 12 is Wi-Fi above it (5180 gives 12).
     * 20 to 24 are mobile subtype groups and 30 is Ethernet. 1 covers any other connected case,
     * and 99 covers no ConnectivityManager, no active network or another state.
     */
    private val networkType: Int
        get() {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.apply {
                val activeInfo = this.activeNetworkInfo
                if (activeInfo != null && activeInfo.state == NetworkInfo.State.DISCONNECTED) {
                    return 0
                }

                if (activeInfo != null && activeInfo.state == NetworkInfo.State.CONNECTED) {
                    if (activeInfo.type == ConnectivityManager.TYPE_WIFI) {
                        val wifiInfo = (context.applicationContext
                            ?.getSystemService(Context.WIFI_SERVICE) as WifiManager?)?.connectionInfo
                            ?: return 10
                        // Frequencies outside both ranges fall through to the generic connected
                        // code 1.
                        val freq = wifiInfo.frequency
                        if (freq in 1..4999) {
                            return 11
                        } else if (freq > 5000) {
                            return 12
                        }
                    } else if (activeInfo.type == ConnectivityManager.TYPE_MOBILE) {
                        // Mobile subtypes (TelephonyManager.NETWORK_TYPE_*) grouped by generation
                        when (activeInfo.subtype) {
                            // Subtypes that are in none of these groups return 20.
                            1, 2, 4, 7, 11, 16 -> return 21
                            3, 5, 6, 8, 9, 10, 12, 14, 15, 17 -> return 22
                            13, 18, 19 -> return 23
                            20 -> return 24
                            else -> return 20
                        }
                    } else if (activeInfo.type == ConnectivityManager.TYPE_ETHERNET) {
                        return 30
                    }
                    return 1
                }
                return 99
            }
            return 99
        }

    /**
     * Pushes only threshold crossings and updates lastVolume on every check. With lastVolume 2, a
     * reading of 1 sends notifyMute and a later 3 sends notifyUnmute; 3 followed by 5 sends
     * nothing.
     */
    @Synchronized
    private fun checkVolumeChange(manager: AppStateManager) {
        (manager.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)?.apply {
            val currentVolume = this.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (currentVolume <= 1 && manager.lastVolume > 1) {
                manager.coreEngine.getSingleton("AppStateManager") { pushMute(it) }
            } else if (currentVolume > 1 && manager.lastVolume <= 1) {
                manager.coreEngine.getSingleton("AppStateManager") { pushUnmute(it) }
            }
            manager.lastVolume = currentVolume
        }
    }

    companion object {
        /**
         * Called from the settings observer on the main looper; it hands the volume check to a new
         * thread.
         */
        fun onSettingsChanged(manager: AppStateManager) {
            manager.checkVolumeAsync()
        }

        private const val TAG = "BpkAppStateMgr"

        /**
         * Each push helper below looks up a function property by name on the JS singleton and
         * invokes it with the singleton as its receiver. This one also passes the networkType code
         * as a JS number.
         */
        private fun notifyNetworkAvailable(manager: AppStateManager, networkType: Int, singletonObject: JSObject) {
            val fValue =
                singletonObject.getProperty("notifyNetworkAvailable").cast(
                    JSFunction::class.java
                )

            fValue.invoke(
                singletonObject, getCoreEngine(manager).jsContext.createJSNumber(
                    networkType
                )
            )
        }

        private fun notifyNetworkLost(singletonObject: JSObject) {
            val fValue =
                singletonObject.getProperty("notifyNetworkLost").cast(JSFunction::class.java)
            fValue.invoke(singletonObject)
        }

        private fun pushMute(singletonObject: JSObject) {
            val fValue = singletonObject.getProperty("notifyMute").cast(JSFunction::class.java)
            fValue.invoke(singletonObject)
        }

        private fun pushUnmute(singletonObject: JSObject) {
            val fValue = singletonObject.getProperty("notifyUnmute").cast(JSFunction::class.java)
            fValue.invoke(singletonObject)
        }

        private fun pushBackground(singletonObject: JSObject) {
            val fValue =
                singletonObject.getProperty("notifyBackground").cast(JSFunction::class.java)
            fValue.invoke(singletonObject)
        }

        private fun pushForeground(singletonObject: JSObject) {
            val fValue =
                singletonObject.getProperty("notifyForeground")
                    .cast(JSFunction::class.java)
            fValue.invoke(singletonObject)
        }

        /**
         * Calls setDeviceInfo with the platform name "Android", the OS release string and the
         * detected device type. It then calls bind with no arguments.
         */
        private fun sendDeviceInfo(manager: AppStateManager, realDeviceType: String, device: JSObject) {
            val fValue = device.getProperty("setDeviceInfo")
                .cast(JSFunction::class.java)
            fValue.invoke(
                device, manager.coreEngine.jsContext.createJSString("Android"),
                manager.coreEngine.jsContext.createJSString(Build.VERSION.RELEASE),
                manager.coreEngine.jsContext.createJSString(realDeviceType)
            )
            val fValueBind = device.getProperty("bind").cast(JSFunction::class.java)
            fValueBind.invoke(device)
        }

        /**
         * Called from a main-thread post in start(). The lifecycle registry replays events up to
         * the current state, so an app already in the foreground gets onMoveToForeground right
         * away.
         */
        private fun registerLifecycleObserver(manager: AppStateManager) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(manager)
        }

        private fun unregisterLifecycleObserver(manager: AppStateManager) {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(manager)
        }

        private fun getCoreEngine(manager: AppStateManager) : CoreEngine {
            return manager.coreEngine
        }
    }
}
