// Stand-in for the NPAW analytics SDK's plugin (obfuscated name kept): the SDK cannot be had, so it
// records the events it is told to send, each with a copy of the options in force, and the session
// calls, instead of sending them.
package gd

import android.content.Context
import qc.b_2

class g_2(val options: a_2, val context: Context?) {
    constructor(options: a_2) : this(options, null)

    class Event(val name: String, val args: List<Any?>, val options: Map<String, Any?>)

    val events = ArrayList<Event>()
    var adsAdapter: Any? = null
    var tracker: b_2? = null
    private val session = Session()

    fun record(name: String, vararg args: Any?) {
        events.add(Event(name, args.toList(), LinkedHashMap(options.values)))
    }

    /** The session (app analytics) part of the plugin. */
    fun G2(): Session = session

    /** Sets the ads adapter. */
    fun V4(adapter: Any?) {
        adsAdapter = adapter
    }

    /** Attaches the video tracker, whose events then go through this plugin. */
    fun W4(tracker: b_2) {
        this.tracker = tracker
        tracker.plugin = this
    }

    /** Fires the init event. */
    fun y0() {
        record("init")
    }

    inner class Session {
        /** Starts a session on a screen. */
        fun a(screenName: String, dimensions: Map<String, String>?) = record("sessionStart", screenName, dimensions)

        /** Ends the session. */
        fun c() = record("sessionStop")

        /** A custom session event. */
        fun e(eventName: String, dimensions: Map<String, String>?, values: Map<String, Double>?) =
            record("sessionEvent", eventName, dimensions, values)

        /** A navigation to a screen. */
        fun f(screenName: String) = record("navigation", screenName)
    }
}
