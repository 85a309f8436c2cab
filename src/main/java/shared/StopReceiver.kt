/*
 * Counts down the latch StopVpnTask waits on when ACTION_STOPPED arrives; any other action leaves
 * it untouched, so that stop call then ends at its timeout.
 */
package shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.miriza.aero_client.AeroVpnService
import com.miriza.aero_client.MainActivity
import java.util.concurrent.CountDownLatch

/**
 * Counts down when the service reports that it stopped.
 */
class StopReceiver(private val latch: CountDownLatch, private val activity: MainActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AeroVpnService.ACTION_STOPPED) {
            latch.countDown()
        }
    }
}
