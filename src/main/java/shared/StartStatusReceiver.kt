/*
 * Records the outcome of a start into Ref objects shared with StartAckTask, then counts down the
 * latch that task waits on: ACTION_STARTED sets STARTED, while ACTION_STOPPED sets STOPPED and
 * stores the error extra, which may be null.
 */
package shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.miriza.aero_client.AeroVpnService
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * Records the service's answer to a start: ACTION_STARTED, or ACTION_STOPPED with its error.
 */
class StartStatusReceiver(
    private val latch: CountDownLatch,
    private val stateRef: Ref.IntRef,
    private val detailRef: Ref.ObjectRef<String>,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            AeroVpnService.ACTION_STARTED -> stateRef.element = STARTED
            AeroVpnService.ACTION_STOPPED -> {
                stateRef.element = STOPPED
                detailRef.element = intent.getStringExtra(AeroVpnService.EXTRA_ERROR)
            }
            else -> return
        }
        // Other actions return before this and never release the waiter; countdowns after the
        // latch reaches zero have no effect.
        latch.countDown()
    }

    companion object {
        const val STARTED = 1
        const val STOPPED = 2
    }
}
