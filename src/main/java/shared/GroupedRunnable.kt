package shared

import com.miriza.aero_client.MainActivity

/**
 * The activity's posted callbacks, told apart by id: 4 binds the VPN service after a launch.
 */
class GroupedRunnable(private val id: Int, private val target: Any) : Runnable {

    override fun run() {
        when (id) {
            4 -> MainActivity.launchVpnServiceCallback(target as MainActivity)
        }
    }
}
