/*
 * Connects a Flutter method channel to native g_2 calls. onAttachedToEngine makes this object the
 * channel's handler, and onMethodCall matches each incoming method name to a helper. A
 * setupNpawPlugin call builds the g_2 instance and three handlers that share it. Until then the
 * handler fields are null, so their calls run nothing yet still answer success. getPlatformVersion
 * and setLogLevel need no setup. An exception from an argument cast leaves onMethodCall before any
 * reply is sent.
 */
package npaw

import android.os.Build
import gd.a_2
import gd.g_2
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import pc.e_2

class NpawPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that handles the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the plugin is detached from the Flutter Engine
  private var channel : MethodChannel? = null
  /**
   * Kept from onAttachedToEngine so setupNpaw, which runs later, can reach the application
   * context.
   */
  private var pluginBinding : FlutterPlugin.FlutterPluginBinding? = null
  /**
   * Assigned by each setupNpawPlugin call and passed to all three handlers below; a second setup
   * replaces it and them with fresh instances.
   */
  private var npawPlugin: g_2? = null
  /**
   * The handler fields stay null until setupNpawPlugin, so onMethodCall's safe calls on them skip
   * the work.
   */
  private var metadataHandler: MetadataHandler? = null
  private var sessionHandler: SessionHandler? = null
  private var videoHandler: VideoHandler? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The channel name has to equal the one the Dart side opens, or no calls reach this handler.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "lib_npaw_plugin_flutter")
    channel?.setMethodCallHandler(this)
    pluginBinding = flutterPluginBinding
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the call handler is cleared; the channel, binding, g_2 instance and handlers keep their
    // references.
    channel?.setMethodCallHandler(null)
  }

  /**
   * Maps the integer logLevel onto e_2.b_2 values, 1 to VERBOSE up through 6 to SILENT, and hands
   * the result to e_2.a.k. For example, 3 selects NOTICE, while 0 or 7 throws
   * IllegalArgumentException.
   */
  private fun applyLogLevel(arguments: HashMap<*, *>) {

    // A missing key yields null and the cast throws; the standard codec delivers a small Dart int
    // as Integer, which this cast accepts.
    val logLevel = arguments["logLevel"] as Int
    when (logLevel) {
      1 ->e_2.a.k(e_2.b_2.VERBOSE )
      2 -> e_2.a.k(e_2.b_2.DEBUG)
      3 -> e_2.a.k(e_2.b_2.NOTICE)
      4 -> e_2.a.k(e_2.b_2.WARNING)
      5 -> e_2.a.k(e_2.b_2.ERROR)
      6 -> e_2.a.k(e_2.b_2.SILENT)
      else -> {
        throw IllegalArgumentException("Invalid Log Level: $logLevel")
      }
    }
  }

  /**
   * Passes accountCode to Q1 on a fresh a_2, builds the g_2 instance from it, then builds the
   * three handlers. The handlers take npawPlugin as non-null, so they can only be created after it
   * is assigned.
   */
  private fun setupNpaw(arguments: HashMap<*, *>) {
    val accountCode = arguments["accountCode"] as String
    val options = a_2()
    options.Q1(accountCode)

    // Uses the application context when the stored binding supplies one, and the options-only
    // constructor otherwise.
    if (pluginBinding?.applicationContext != null) {
      npawPlugin = g_2(options, pluginBinding!!.applicationContext)
    } else {
      npawPlugin = g_2(options)
    }

    // Creating VideoHandler runs its init block against the new instance, so every setup call
    // repeats that step.
    metadataHandler = MetadataHandler(npawPlugin!!)
    sessionHandler = SessionHandler(npawPlugin!!)
    videoHandler = VideoHandler(npawPlugin!!)
  }

  /**
   * Dispatches on call.method through one if/else chain; every known branch except
   * getPlatformVersion falls out to the shared success(null) at the end.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    // Calls with no arguments or a non-map payload get an empty map, so argument-free methods such
    // as fireStart work, and the helpers' casts see missing keys as null.
    val arguments = (call.arguments as? HashMap<*, *>) ?: HashMap<Any, Any>()

    // Unknown method names fall through to notImplemented in the final branch. Every other call
    // answers null once it has run.
    if (call.method == "getPlatformVersion") {
      // Returns early so this branch replies with the release string instead of the trailing null.
      result.success("Android ${Build.VERSION.RELEASE}")
      return
    } else if (call.method == "setupNpawPlugin") {
      // Must come before any metadata, video or session call, since earlier ones find null handler
      // fields and do nothing.
      setupNpaw(arguments)
    } else if (call.method == "setLogLevel") {
      applyLogLevel(arguments)
    } else if (call.method == "setAccountCode") {
      metadataHandler?.setAccountCode(arguments)
    } else if (call.method == "setUsername") {
      metadataHandler?.setUsername(arguments)
    } else if (call.method == "setUserType") {
      metadataHandler?.setUserType(arguments)
    } else if (call.method == "setUserEmail") {
      metadataHandler?.setUserEmail(arguments)
    } else if (call.method == "setDeviceCode") {
      metadataHandler?.setDeviceCode(arguments)
    } else if (call.method == "setDeviceModel") {
      metadataHandler?.setDeviceModel(arguments)
    } else if (call.method == "setDeviceBrand") {
      metadataHandler?.setDeviceBrand(arguments)
    } else if (call.method == "setDeviceType") {
      metadataHandler?.setDeviceType(arguments)
    } else if (call.method == "setDeviceOsName") {
      metadataHandler?.setDeviceOsName(arguments)
    } else if (call.method == "setDeviceOsVersion") {
      metadataHandler?.setDeviceOsVersion(arguments)
    } else if (call.method == "setDeviceIsAnonymous") {
      metadataHandler?.setDeviceIsAnonymous(arguments)
    } else if (call.method == "setContentResource") {
      metadataHandler?.setContentResource(arguments)
    } else if (call.method == "setContentIsLive") {
      metadataHandler?.setContentIsLive(arguments)
    } else if (call.method == "setContentIsLiveNoSeek") {
      metadataHandler?.setContentIsLiveNoSeek(arguments)
    } else if (call.method == "setContentTitle") {
      metadataHandler?.setContentTitle(arguments)
    } else if (call.method == "setProgram") {
      metadataHandler?.setProgram(arguments)
    } else if (call.method == "setContentDuration") {
      metadataHandler?.setContentDuration(arguments)
    } else if (call.method == "setContentBitrate") {
      metadataHandler?.setContentBitrate(arguments)
    } else if (call.method == "setContentThroughput") {
      metadataHandler?.setContentThroughput(arguments)
    } else if (call.method == "setContentRendition") {
      metadataHandler?.setContentRendition(arguments)
    } else if (call.method == "setContentLanguage") {
      metadataHandler?.setContentLanguage(arguments)
    } else if (call.method == "setAppName") {
      metadataHandler?.setAppName(arguments)
    } else if (call.method == "setAppReleaseVersion") {
      metadataHandler?.setAppReleaseVersion(arguments)
    } else if (call.method == "setCustomDimension1") {
      metadataHandler?.setCustomDimension1(arguments)
    } else if (call.method == "setCustomDimension2") {
      metadataHandler?.setCustomDimension2(arguments)
    } else if (call.method == "setCustomDimension3") {
      metadataHandler?.setCustomDimension3(arguments)
    } else if (call.method == "setCustomDimension4") {
      metadataHandler?.setCustomDimension4(arguments)
    } else if (call.method == "setCustomDimension5") {
      metadataHandler?.setCustomDimension5(arguments)
    } else if (call.method == "setCustomDimension6") {
      metadataHandler?.setCustomDimension6(arguments)
    } else if (call.method == "setCustomDimension7") {
      metadataHandler?.setCustomDimension7(arguments)
    } else if (call.method == "setCustomDimension8") {
      metadataHandler?.setCustomDimension8(arguments)
    } else if (call.method == "setCustomDimension9") {
      metadataHandler?.setCustomDimension9(arguments)
    } else if (call.method == "setCustomDimension10") {
      metadataHandler?.setCustomDimension10(arguments)
    } else if (call.method == "setCustomDimension11") {
      metadataHandler?.setCustomDimension11(arguments)
    } else if (call.method == "setCustomDimension12") {
      metadataHandler?.setCustomDimension12(arguments)
    } else if (call.method == "setCustomDimension13") {
      metadataHandler?.setCustomDimension13(arguments)
    } else if (call.method == "setCustomDimension14") {
      metadataHandler?.setCustomDimension14(arguments)
    } else if (call.method == "setCustomDimension15") {
      metadataHandler?.setCustomDimension15(arguments)
    } else if (call.method == "setCustomDimension16") {
      metadataHandler?.setCustomDimension16(arguments)
    } else if (call.method == "setCustomDimension17") {
      metadataHandler?.setCustomDimension17(arguments)
    } else if (call.method == "setCustomDimension18") {
      metadataHandler?.setCustomDimension18(arguments)
    } else if (call.method == "setCustomDimension19") {
      metadataHandler?.setCustomDimension19(arguments)
    } else if (call.method == "setCustomDimension20") {
      metadataHandler?.setCustomDimension20(arguments)
    } else if (call.method == "setPosition") {
      videoHandler?.setPosition(arguments)
    } else if (call.method == "setContentCdn") {
      metadataHandler?.setContentCdn(arguments)
    } else if (call.method == "setContentStreamingProtocol") {
      metadataHandler?.setContentStreamingProtocol(arguments)
    } else if (call.method == "setContentPackage") {
      metadataHandler?.setContentPackage(arguments)
    } else if (call.method == "setContentSaga") {
      metadataHandler?.setContentSaga(arguments)
    } else if (call.method == "setContentTvShow") {
      metadataHandler?.setContentTvShow(arguments)
    } else if (call.method == "setContentSeason") {
      metadataHandler?.setContentSeason(arguments)
    } else if (call.method == "setContentEpisodeTitle") {
      metadataHandler?.setContentEpisodeTitle(arguments)
    } else if (call.method == "setContentChannel") {
      metadataHandler?.setContentChannel(arguments)
    } else if (call.method == "setContentId") {
      metadataHandler?.setContentId(arguments)
    } else if (call.method == "setContentGracenoteId") {
      metadataHandler?.setContentGracenoteId(arguments)
    } else if (call.method == "setContentType") {
      metadataHandler?.setContentType(arguments)
    } else if (call.method == "setContentGenre") {
      metadataHandler?.setContentGenre(arguments)
    } else if (call.method == "setContentSubtitles") {
      metadataHandler?.setContentSubtitles(arguments)
    } else if (call.method == "setContentPlaybackType") {
      metadataHandler?.setContentPlaybackType(arguments)
    } else if (call.method == "setContentDrm") {
      metadataHandler?.setContentDrm(arguments)
    } else if (call.method == "setPlayerVersion") {
      videoHandler?.setPlayerVersion(arguments)
    } else if (call.method == "fireInit") {
      // fireInit is the video call that hands the tracker to the g_2 instance; see VideoHandler.
      videoHandler?.fireInit()
    } else if (call.method == "fireStart") {
      videoHandler?.fireStart()
    } else if (call.method == "fireJoin") {
      videoHandler?.fireJoin()
    } else if (call.method == "firePause") {
      videoHandler?.firePause()
    } else if (call.method == "fireResume") {
      videoHandler?.fireResume()
    } else if (call.method == "fireBufferBegin") {
      videoHandler?.fireBufferBegin()
    } else if (call.method == "fireBufferEnd") {
      videoHandler?.fireBufferEnd()
    } else if (call.method == "fireSeekBegin") {
      videoHandler?.fireSeekBegin()
    } else if (call.method == "fireSeekEnd") {
      videoHandler?.fireSeekEnd()
    } else if (call.method == "fireStop") {
      videoHandler?.fireStop()
    } else if (call.method == "fireError") {
      // fireError and customVideoEvent pass the argument map, unlike the other fire calls, which
      // take none.
      videoHandler?.fireError(arguments)
    } else if (call.method == "customVideoEvent") {
      videoHandler?.sendCustomEvent(arguments)
    } else if (call.method == "startSession") {
      // Session calls go to sessionHandler, which wraps the same g_2 instance as the video and
      // metadata handlers.
      sessionHandler?.startSession(arguments)
    } else if (call.method == "endSession") {
      sessionHandler?.endSession()
    } else if (call.method == "navigation") {
      sessionHandler?.trackScreen(arguments)
    } else if (call.method == "customEvent") {
      sessionHandler?.trackCustomEvent(arguments)
    } else {
      // Returns here so the trailing success is not also sent, because a channel result may be
      // answered only once.
      result.notImplemented()
      return
    }
    // Also reached when the target handler is still null, so those calls answer null just like
    // ones that ran.
    result.success(null)
  }
}
