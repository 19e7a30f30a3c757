/*
 * Registers player adapter classes by name and later picks one of them to bind to a concrete
 * player object. JavaScript calls loadPlayerAdapters through the object that createJSObject
 * returns. That call fills adapterClasses and jsPlayerAdapters, which attachPlayer then reads, so
 * loading has to happen before attaching. attachPlayer instantiates each registered class through
 * its no-argument constructor and uses the first one whose checkPlayer accepts the player and
 * listener. The JavaScript side of that binding is set up on the core executor, while the
 * same-thread attach runs on the caller's thread.
 */
package tv.zenmetor.smartlib.engine.player

import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSValue
import com.hippo.quickjs.android.Method
import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.motorjs.QuickJSUtils
import tv.zenmetor.smartlib.engine.CoreEngine
import tv.zenmetor.smartlib.engine.manager.LoggerManager
import tv.zenmetor.smartlib.player.GenericPlayerAdapter

class PlayerManagerHandler(val jsContext: JSContext) {

    companion object

    /**
     * Keyed by adapter name, so a name registered twice keeps the later class. HashMap iteration
     * order is unspecified, so when several adapters accept the same player, registration order
     * does not decide which one wins.
     */
    val adapterClasses = HashMap<String, Class<*>>()
    /**
     * Assigned only by loadPlayerAdapters. Calling registerAdapter before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var jsPlayerAdapters: JSObject

    fun attachPlayer(player: Any, listener: Any?): PlayerAdapterHandler? {

        for (it in adapterClasses.values) {
            try {
                // Each attempt makes a fresh instance. If a class lacks a public no-argument
                // constructor or is not a PlayerAdapterHandler, this throws; the exception is
                // printed and the next class is tried.
                val playerAdapterHandler = it.getConstructor().newInstance() as PlayerAdapterHandler

                if (playerAdapterHandler.checkPlayer(player, listener)) {
                    // This work is posted, so the JS adapter object is created and attached later
                    // on the core executor. The handler is returned before that work finishes.
                    CoreEngine.getInstance().coreExecutor.execute {
                        val jsPlayerAdapter = QuickJSUtils.create(jsContext, "smartlib.PlayerAdapter")
                        playerAdapterHandler.attachPlayer(jsPlayerAdapter, player, listener)
                    }
                    // Runs on the calling thread, possibly before the posted attach has run.
                    playerAdapterHandler.attachPlayerOnSameThread(player, listener)
                    return playerAdapterHandler
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Reached only when no registered class accepted the player or every attempt threw. The
        // player and listener types are logged before null is returned.
        LoggerManager.getInstance().printWarnLogs("BpkPlayerManagerHandler", "Player type: " + player.javaClass.name)
        LoggerManager.getInstance()
            .printWarnLogs("BpkPlayerManagerHandler", if (listener != null) "Listener type: " + listener.javaClass.name else "Listener type: null")
        return null
    }

    fun createJSObject(): JSObject {
        val jsPlayerManagerHandler = jsContext.createJSObject()

        try {
            // Exposes loadPlayerAdapters to JavaScript as a function bound to this instance.
            // getMethod finds it by name, so renaming the Kotlin method makes the lookup throw.
            // That exception is printed, and the object is returned without the property.
            jsPlayerManagerHandler.setProperty("loadPlayerAdapters", jsContext.createJSFunction(this, Method.create(JSValue::class.java, PlayerManagerHandler::class.java.getMethod("loadPlayerAdapters"))))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return jsPlayerManagerHandler
    }

    // Adapters whose classes cannot be loaded are silently skipped.
    fun loadPlayerAdapters(): JSValue {
        // Each call replaces the JS map with a fresh object. adapterClasses is not cleared, so
        // entries from earlier calls stay.
        jsPlayerAdapters = jsContext.createJSObject()

        try {
            val exoAdapter = Class.forName("tv.zenmetor.smartlib.player.ExoPlayerAdapter")
            registerAdapter(exoAdapter, "exoplayer")
        } catch (e: Exception) {
        }

        try {
            val adapter = Class.forName("tv.zenmetor.smartlib.player.Media3Adapter")
            registerAdapter(adapter, "media3")
        } catch (e: Exception) {
        }

        try {
            val adapter = Class.forName("tv.zenmetor.smartlib.player.ExoPlayerAdapterSupport")
            registerAdapter(adapter, "exoplayersupport")
        } catch (e: Exception) {
        }

        try {
            val adapter = Class.forName("tv.zenmetor.smartlib.player.ExoPlayerAdapterSupport2_12_0")
            registerAdapter(adapter, "exoplayersupport-2.12.0")
        } catch (e: Exception) {
        }

        try {
            // The class is referenced directly rather than looked up by name, so this entry does
            // not depend on the class being findable at runtime.
            val adapter = GenericPlayerAdapter::class.java
            registerAdapter(adapter, "generic")
        } catch (e: Exception) {
        }

        try {
            val adapter = Class.forName("tv.zenmetor.smartlib.player.LabgencyPlayerAdapter")
            registerAdapter(adapter, "labgency")
        } catch (e: Exception) {
        }

        try {
            val adapter = Class.forName("tv.zenmetor.smartlib.player.VisualOnPlayerAdapter")
            registerAdapter(adapter, "visualon")
        } catch (e: Exception) {
        }

        try {
            val adapter = Class.forName("tv.zenmetor.smartlib.player.VOPlayerAdapter")
            registerAdapter(adapter, "voplayer")
        } catch (e: Exception) {
        }

        try {
            val adapter = Class.forName("tv.zenmetor.smartlib.player.KalturaPlayerAdapter")
            registerAdapter(adapter, "kaltura")
        } catch (e: Exception) {
        }

        try {
            val adapter = Class.forName("tv.zenmetor.smartlib.player.ConnectPlayerAdapter")
            registerAdapter(adapter, "connectplayer")
        } catch (e: Exception) {
        }

        try {
            val adapter = Class.forName("tv.zenmetor.smartlib.player.THEOPlayerAdapter")
            registerAdapter(adapter, "theoplayer")
        } catch (e: Exception) {
        }

        return jsPlayerAdapters
    }

    fun registerAdapter(adapter: Class<*>, name: String) {
        adapterClasses[name] = adapter
        // The JS side sees each name mapped to itself, for example "media3" to "media3".
        jsPlayerAdapters.setProperty(name, jsContext.createJSString(name))
    }
}
