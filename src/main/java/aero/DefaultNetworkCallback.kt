package aero

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import com.miriza.aero_client.AeroVpnService

/**
 * Follows the default network while the tunnel is up and tells NanoCore of each change through
 * the service: a fresh network context and the current system DNS list.
 */
class DefaultNetworkCallback(private val service: AeroVpnService) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) = changed("default_available network=$network")

    override fun onLost(network: Network) = changed("default_lost network=$network")

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) =
        changed("default_link_properties network=$network")

    private fun changed(reason: String) {
        service.flushNetworkContext(reason)
        service.refreshSystemDns(reason)
    }
}
