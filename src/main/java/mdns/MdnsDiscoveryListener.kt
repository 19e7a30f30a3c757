/*
 * Turns each InternalMdnsManager discovery callback into a call on the MdnsManager JS singleton,
 * with the manager as this. The JS function called is the one whose name matches the event.
 * Arguments are built lazily inside send's callback, from the engine's JS context at that moment.
 */
package mdns

import com.hippo.quickjs.android.JSFunction
import com.hippo.quickjs.android.JSValue
import javax.jmdns.ServiceInfo
import tv.zenmetor.smartlib.engine.CoreEngine
import tv.zenmetor.smartlib.engine.manager.InternalMdnsManager

/**
 * Forwards each discovery event to the JS "MdnsManager" singleton on the core executor. A service
 * goes as its name, type, first host address ("" when none) and port.
 */
class MdnsDiscoveryListener(private val coreEngine: CoreEngine) : InternalMdnsManager.DiscoveryListener {

    override fun onDiscoveryStarted(serviceType: String) = send("onDiscoveryStarted") { listOf(it.createJSString(serviceType)) }

    override fun onServiceFound(serviceInfo: ServiceInfo) = send("onServiceFound") { service(it, serviceInfo) }

    override fun onServiceLost(serviceInfo: ServiceInfo) = send("onServiceLost") { service(it, serviceInfo) }

    override fun onDiscoveryStopped(serviceType: String) = send("onDiscoveryStopped") { listOf(it.createJSString(serviceType)) }

    /**
     * Failure events send the service type followed by the error code as a JS number.
     */
    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) =
        send("onStartDiscoveryFailed") { listOf(it.createJSString(serviceType), it.createJSNumber(errorCode)) }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) =
        send("onStopDiscoveryFailed") { listOf(it.createJSString(serviceType), it.createJSNumber(errorCode)) }

    /**
     * For a service with no host addresses the third argument is the empty string, so JS always
     * receives four arguments.
     */
    private fun service(context: com.hippo.quickjs.android.JSContext, info: ServiceInfo): List<JSValue> = listOf(
        context.createJSString(info.name),
        context.createJSString(info.type),
        context.createJSString(info.hostAddresses.firstOrNull() ?: ""),
        context.createJSNumber(info.port)
    )

    /**
     * args is a function rather than a list, so the JS values are created only when getSingleton
     * hands over the manager.
     */
    private fun send(event: String, args: (com.hippo.quickjs.android.JSContext) -> List<JSValue>) {
        coreEngine.getSingleton("MdnsManager") { manager ->
            manager.getProperty(event).cast(JSFunction::class.java)
                .invoke(manager, *args(coreEngine.jsContext).toTypedArray())
        }
    }
}
