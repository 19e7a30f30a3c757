/*
 * Forwards session calls from the channel's argument map to the object that the shared g_2
 * instance's G2() returns, casting each value to the type that call expects.
 */
package npaw

import gd.g_2

class SessionHandler(private val plugin: g_2) {

    fun trackCustomEvent(arguments: HashMap<*, *>) {
        val eventName = arguments["eventName"] as String
        // Generic types are erased, so only the map itself is checked here; a missing key makes
        // the cast throw.
        val dimensions = arguments["dimensions"] as MutableMap<String, String>
        val values = arguments["values"] as MutableMap<String, Double>
        this.plugin.G2().e(eventName, dimensions, values)
    }

    fun endSession() {
        this.plugin.G2().c()
    }

    fun trackScreen(arguments: HashMap<*, *>) {
        val screenName = arguments["screenName"] as String
        this.plugin.G2().f(screenName)
    }

    fun startSession(arguments: HashMap<*, *>) {
        val screenName = arguments["screenName"] as String
        val dimensions = arguments["dimensions"] as MutableMap<String, String>
        this.plugin.G2().a(screenName, dimensions)
    }
}
