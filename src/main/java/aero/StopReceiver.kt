package aero

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.miriza.aero_client.AeroVpnService

/**
 * ACTION_STOP, from the notification's stop action or the app's stop call, is the user's explicit
 * stop.
 */
class StopReceiver(private val service: AeroVpnService) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AeroVpnService.ACTION_STOP) {
            service.doStop()
        }
    }
}
