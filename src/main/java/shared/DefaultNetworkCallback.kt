package shared

import android.net.ConnectivityManager
import android.net.Network

/**
 * Rebinds the process when a physical network comes or goes.
 */
class DefaultNetworkCallback : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) = rebind()

    override fun onLost(network: Network) = rebind()

    private fun rebind() {
        synchronized(NetworkBinder.lock) {
            NetworkBinder.bindActiveNetwork()
        }
    }
}
