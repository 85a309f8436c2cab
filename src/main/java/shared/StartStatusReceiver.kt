package shared

import a.cu
import a.fu
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.miriza.aero_client.AeroVpnService
import java.util.concurrent.CountDownLatch

/**
 * Records the service's answer to a start: ACTION_STARTED, or ACTION_STOPPED with its error.
 */
class StartStatusReceiver(
    private val latch: CountDownLatch,
    private val stateRef: cu,
    private val detailRef: fu,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            AeroVpnService.ACTION_STARTED -> stateRef.d = STARTED
            AeroVpnService.ACTION_STOPPED -> {
                stateRef.d = STOPPED
                detailRef.d = intent.getStringExtra(AeroVpnService.EXTRA_ERROR)
            }
            else -> return
        }
        latch.countDown()
    }

    companion object {
        const val STARTED = 1
        const val STOPPED = 2
    }
}
