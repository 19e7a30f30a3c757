// Stand-in for the NPAW analytics SDK's video tracker (obfuscated names kept): each call becomes an
// event of the plugin it is attached to; an unattached tracker sends nothing.
package qc

import gd.g_2

class b_2 {
    var plugin: g_2? = null

    private fun fire(name: String, vararg args: Any?) {
        plugin?.record(name, *args)
    }

    fun d() = fire("bufferBegin")
    fun g() = fire("bufferEnd")
    fun h(code: String?, message: String?, metadata: String?, exception: Exception?) = fire("error", code, message, metadata)
    fun k() = fire("join")
    fun n() = fire("pause")
    fun q() = fire("resume")
    fun X() = fire("seekBegin")
    fun a0() = fire("seekEnd")
    fun t() = fire("start")
    fun w() = fire("stop")
    fun V(eventName: String, dimensions: Map<String, String>?, values: Map<String, Double>?) = fire("videoEvent", eventName, dimensions, values)
    fun u0(version: String) = fire("playerVersion", version)
    fun v0(position: Double) = fire("position", position)
}
