/*
 * Runs mDNS discovery for one service type through JmDNS on a dedicated thread and reports start,
 * found and lost services, stop and failures to a DiscoveryListener. startDiscovery launches a
 * DiscoveryThread, which holds a multicast lock, creates the browser and idles until asked to
 * stop. stopDiscovery flags and interrupts that thread. Only one discovery runs per manager until
 * stopDiscovery clears the listener.
 */
package tv.zenmetor.smartlib.engine.manager

import android.content.Context
import android.net.wifi.WifiManager
import java.io.IOException
import java.net.InetAddress
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener

class InternalMdnsManager(private val context: Context, private val serviceType: String) {

    private var discoveryThread: DiscoveryThread? = null
    private var listener: DiscoveryListener? = null

    fun startDiscovery(listener: DiscoveryListener) {
        // While a listener is set, later calls return at once; stopDiscovery clears it.
        if (this.listener != null) {
            return
        }
        this.listener = listener
        // Asks any earlier thread to stop before replacing it; that thread winds down by itself.
        discoveryThread?.requestStop()
        discoveryThread = DiscoveryThread(context, serviceType, listener)
        discoveryThread?.launch()
    }

    /**
     * Flags the current thread and interrupts it so its one-second sleep ends early. It then
     * clears the listener so startDiscovery can run again.
     */
    fun stopDiscovery(listener: DiscoveryListener?) {
        discoveryThread?.requestStop()
        discoveryThread?.interrupt()
        this.listener = null
    }

    private class DiscoveryThread(
        private val context: Context,
        private val serviceType: String,
        private val listener: DiscoveryListener
    ) : Thread() {
        private var mdnsBrowser: JmDNS? = null
        private var serviceListener: ServiceListener? = null
        /**
         * Set to false by requestStop. It is checked once after the browser is created and then
         * between sleeps.
         */
        private var running = true
        private var wifiLock: WifiManager.MulticastLock? = null

        fun launch() {
            start()
        }

        fun requestStop() {
            running = false
        }

        override fun run() {
            val wifi =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The multicast lock lets the device receive multicast packets over Wi-Fi. It is held
            // for the whole run and released in cleanup.
            wifiLock = wifi.createMulticastLock("SmartLib.DNSLock")
            wifiLock?.setReferenceCounted(true)
            wifiLock?.acquire()

            try {
                LoggerManager.instance?.printDebugLogs(TAG, "Discovery runner started " + hashCode())
                // Try up to 20 times, 50ms apart, to create the mDNS browser
                for (i in 0..19) {
                    try {
                        // Binds to the wildcard address with an empty name. On IOException the
                        // loop sleeps and retries, so giving up takes about one second.
                        mdnsBrowser = JmDNS.create(InetAddress.getByName("0.0.0.0"), "")
                        break
                    } catch (ex: IOException) {
                        try {
                            sleep(50)
                        } catch (s: Exception) {
                        }
                    }
                }

                // Start mDNS discovery
                if (mdnsBrowser == null) {
                    // Once all retries fail, the lock is released and onStartDiscoveryFailed
                    // reports error code 0.
                    LoggerManager.instance?.printDebugLogs(TAG, "Discovery runner start failed " + hashCode())
                    cleanup()
                    requestStop()
                    listener.onStartDiscoveryFailed(serviceType, 0)
                } else if (!running) {
                    // A stop requested while the browser was being created ends the run without
                    // any listener callback.
                    cleanup()
                    return
                } else {
                    // onDiscoveryStarted is sent before the service listener is attached.
                    listener.onDiscoveryStarted(serviceType)
                    serviceListener = object : ServiceListener {
                        override fun serviceAdded(event: ServiceEvent) {
                            // Found and lost events go straight to the caller's listener.
                            listener.onServiceFound(event.info)
                        }

                        override fun serviceRemoved(event: ServiceEvent) {
                            listener.onServiceLost(event.info)
                        }

                        override fun serviceResolved(event: ServiceEvent) {
                            // Not used
                        }
                    }
                    mdnsBrowser?.addServiceListener(serviceType, serviceListener)
                    while (running) {
                        try {
                            // Interrupts from stopDiscovery land here and are swallowed; the loop
                            // then sees running is false and exits.
                            sleep(1000)
                        } catch (s: Exception) {
                        }
                    }
                    cleanup()
                    LoggerManager.instance?.printDebugLogs(TAG, "Discovery runner stopped " + hashCode())
                    listener.onDiscoveryStopped(serviceType)
                }
            } catch (s: Exception) {
                // Any other exception ends the run after cleanup, with no listener callback.
                cleanup()
                return
            }
        }

        /**
         * Removes registrations and the service listener, then closes the browser; a failed close
         * reports onStopDiscoveryFailed with code 0. The multicast lock is released in every case,
         * including when no browser was created.
         */
        private fun cleanup() {
            mdnsBrowser?.unregisterAllServices()
            mdnsBrowser?.run {
                if (serviceListener != null) {
                    removeServiceListener(serviceType, serviceListener)
                }
            }
            try {
                mdnsBrowser?.run {
                    close()
                }
            } catch (e: IOException) {
                listener.onStopDiscoveryFailed(serviceType, 0)
            }
            wifiLock?.apply { release() }
        }
    }

    /**
     * Discovery listener for mDNS
     */
    interface DiscoveryListener {
        fun onDiscoveryStarted(serviceType: String)
        fun onServiceFound(serviceInfo: ServiceInfo)
        fun onServiceLost(serviceInfo: ServiceInfo)
        fun onDiscoveryStopped(serviceType: String)
        fun onStartDiscoveryFailed(serviceType: String, errorCode: Int)
        fun onStopDiscoveryFailed(serviceType: String, errorCode: Int)
    }

    companion object {
        private const val TAG = "BpkInternalMdnsManager"
    }
}
