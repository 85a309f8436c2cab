package shared

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

/**
 * Keeps the app's process bound to the physical network, so its own sockets (update downloads,
 * latency tests) do not go through the tunnel. Fields are read and written under lock.
 */
object NetworkBinder {
    @JvmField val lock = Any()
    @JvmField var connectivityManager: ConnectivityManager? = null
    @JvmField var networkCallback: DefaultNetworkCallback? = null
    @JvmField var boundNetwork: Network? = null

    /**
     * Binds the process to a non-VPN network with internet, the active one first; with none left,
     * releases the binding. The caller holds lock.
     */
    @JvmStatic
    fun bindActiveNetwork() {
        val cm = connectivityManager ?: return
        val physical = (listOfNotNull(cm.activeNetwork) + cm.allNetworks).firstOrNull { network ->
            val caps = cm.getNetworkCapabilities(network)
            caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
        if (physical == boundNetwork) return
        try {
            cm.bindProcessToNetwork(physical)
            boundNetwork = physical
        } catch (e: Exception) {
            Log.w("NetworkBinder", "bindProcessToNetwork failed: $e")
        }
    }
}
