/*
 * Forwards video events to one b_2 tracker owned by this handler. Only fireInit involves the g_2
 * instance, passing the tracker to it through W4 and then calling y0. Every other method calls the
 * tracker directly with values cast from the argument map.
 */
package npaw

import gd.g_2
import qc.b_2

class VideoHandler(private val plugin: g_2) {

    /**
     * Created once per VideoHandler, so each setupNpawPlugin call starts with a new tracker.
     */
    private val tracker = b_2()
    init {
        this.plugin.V4(null)
    }

    fun sendCustomEvent(arguments: HashMap<*, *>) {
        val eventName = arguments["eventName"] as String
        val dimensions = arguments["dimensions"] as MutableMap<String, String>
        val values = arguments["values"] as MutableMap<String, Double>
        this.tracker.V(eventName, dimensions, values)
    }

    fun fireBufferBegin() {
        this.tracker.d()
    }

    fun fireBufferEnd() {
        this.tracker.g()
    }

    fun fireError(arguments: HashMap<*, *>) {
        val description = arguments["errorDescription"] as String
        // Only the description is passed; the other three arguments are always null.
        this.tracker.h(null, description, null, null)
    }

    fun fireInit() {
        // W4 receives the tracker before y0 runs, and this order is kept on each fireInit call.
        this.plugin.W4(this.tracker)
        this.plugin.y0()
    }

    fun fireJoin() {
        this.tracker.k()
    }

    fun firePause() {
        this.tracker.n()
    }

    fun fireResume() {
        this.tracker.q()
    }

    fun fireSeekBegin() {
        this.tracker.X()
    }

    fun fireSeekEnd() {
        this.tracker.a0()
    }

    fun fireStart() {
        this.tracker.t()
    }

    fun fireStop() {
        this.tracker.w()
    }

    fun setPlayerVersion(arguments: HashMap<*, *>) {
        val version = arguments["playerVersion"] as String
        this.tracker.u0(version)
    }

    fun setPosition(arguments: HashMap<*, *>) {
        // The position must arrive as a Dart double; a Dart int comes through as Integer, and this
        // cast throws.
        val position = arguments["position"] as Double
        this.tracker.v0(position)
    }

}
