/*
 * Coroutine bodies behind MainActivity's channel calls. AnsweringTask runs a blocking lambda on
 * the dispatcher it was launched on and answers on the main thread, turning any thrown exception
 * into the task's error code; the node, routing, URL-test and latency tasks are built on it. A
 * start goes through StartVpnTask, which hands the call to the activity, and StartAckTask, which
 * waits on a latch that a StartStatusReceiver counts down and reads the state and detail that
 * receiver wrote into the shared Ref objects. StopVpnTask waits the same way on a StopReceiver's
 * latch, and both waiting tasks unregister their receiver before answering.
 */
package shared

import android.content.BroadcastReceiver
import com.miriza.aero_client.MainActivity
import com.miriza.nanocore.NanoCore
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * The coroutine bodies that MainActivity launches for its channel calls. Each answers its
 * MethodChannel.Result on the main thread; the Continuation argument is the one the launcher
 * passes, always null.
 */

/** Runs work where it was launched, then answers its value, or errorCode with the failure's message. */
abstract class AnsweringTask(
    private val result: MethodChannel.Result,
    private val errorCode: String,
    private val work: () -> Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching catches whatever work throws, so a failing call ends in result.error instead
        // of escaping the coroutine; the exception's message may be null.
        val outcome = runCatching(work)
        // Flutter expects MethodChannel.Result to be answered on the platform thread, so only the
        // answer moves to Main; the work has already run.
        withContext(Dispatchers.Main) {
            // fold calls exactly one branch, so each task answers once, either with success or
            // with an error that carries no details.
            outcome.fold({ result.success(it) }, { result.error(errorCode, it.message, null) })
        }
    }
}

class StartVpnTask(
    private val activity: MainActivity,
    private val result: MethodChannel.Result,
    private val host: MainActivity,
    private val call: MethodCall,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Waits for nothing itself: it passes both the call and the still-unanswered result to
     * startVpnFromMethodCall on the main thread.
     */
    override suspend fun invoke(scope: CoroutineScope) = withContext(Dispatchers.Main) {
        activity.startVpnFromMethodCall(call, result)
    }
}

/** Waits off the main thread for the service's start answer, then answers the start call. */
class StartAckTask(
    private val result: MethodChannel.Result,
    private val stateRef: Ref.IntRef,
    private val detailRef: Ref.ObjectRef<String>,
    private val receiverRef: Ref.ObjectRef<BroadcastReceiver>,
    private val latch: CountDownLatch,
    private val activity: MainActivity,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The latch is awaited on the IO dispatcher so the main thread stays free; await gives
        // false once START_ACK_TIMEOUT_MS passes without a countdown.
        val answered = withContext(Dispatchers.IO) {
            latch.await(MainActivity.START_ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        }
        withContext(Dispatchers.Main) {
            // The receiver is unregistered whatever the outcome; the Ref may hold null, and an
            // exception from a receiver that is already unregistered is ignored.
            receiverRef.element?.let {
                try { activity.unregisterReceiver(it) } catch (_: Exception) {}
            }
            when {
                // The timeout is checked first, so a state written after await gave false is not
                // looked at.
                !answered -> result.error(
                    "START_TIMEOUT", "VPN service did not answer in ${MainActivity.START_ACK_TIMEOUT_MS} ms", null,
                )
                // STARTED answers true; STOPPED, or any other value, ends in START_FAILED with the
                // service's error extra, or "VPN service stopped" when it sent none.
                stateRef.element == StartStatusReceiver.STARTED -> result.success(true)
                else -> result.error("START_FAILED", detailRef.element ?: "VPN service stopped", null)
            }
        }
    }
}

/** Waits, bounded, for the service to report the stop; answers whether it did. */
class StopVpnTask(
    private val latch: CountDownLatch,
    private val activity: MainActivity,
    private val stopReceiver: StopReceiver,
    private val result: MethodChannel.Result,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Gives false after STOP_ACK_TIMEOUT_MS without ACTION_STOPPED; the wait runs on the
        // thread the task was launched on.
        val stopped = latch.await(STOP_ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        withContext(Dispatchers.Main) {
            try { activity.unregisterReceiver(stopReceiver) } catch (_: Exception) {}
            // The stop call always gets success, true or false, never an error.
            result.success(stopped)
        }
    }

    companion object {
        const val STOP_ACK_TIMEOUT_MS = 5_000L
    }
}

class SwitchNodeTask(
    activity: MainActivity,
    config: String,
    result: MethodChannel.Result,
    continuation: Continuation<*>?,
) : AnsweringTask(result, "SWITCH_NODE_FAILED", {
    /**
     * vpnControl is null while no binding is connected, for example after onServiceDisconnected;
     * the throw then becomes a SWITCH_NODE_FAILED error.
     */
    val control = activity.vpnControl ?: throw IllegalStateException("VPN service not bound")
    /**
     * check throws IllegalStateException with the lazy message when switchNode returns false, so
     * the UI sees SWITCH_NODE_FAILED with "VPN service rejected the node".
     */
    check(control.switchNode(config)) { "VPN service rejected the node" }
    true
})

class SetRoutingModeTask(
    activity: MainActivity,
    config: String,
    mode: String,
    result: MethodChannel.Result,
    continuation: Continuation<*>?,
) : AnsweringTask(result, "SET_ROUTING_MODE_FAILED", {
    // Same pattern as SwitchNodeTask: an unbound service or a false answer from setRoutingMode
    // becomes SET_ROUTING_MODE_FAILED with its message; success is always true.
    val control = activity.vpnControl ?: throw IllegalStateException("VPN service not bound")
    check(control.setRoutingMode(config, mode)) { "VPN service rejected the routing mode" }
    true
})

/**
 * NanoCore's return value goes to the UI unchanged; the one-shot test and both stream calls share
 * the error code URL_TEST_FAILED.
 */
class UrlTestTask(activity: MainActivity, nodes: String, result: MethodChannel.Result, continuation: Continuation<*>?) :
    AnsweringTask(result, "URL_TEST_FAILED", { NanoCore.urlTest(nodes) })

class UrlTestStreamStartTask(activity: MainActivity, nodes: String, result: MethodChannel.Result, continuation: Continuation<*>?) :
    AnsweringTask(result, "URL_TEST_FAILED", { NanoCore.urlTestStreamStart(nodes) })

class UrlTestStreamPollTask(activity: MainActivity, requestId: String, result: MethodChannel.Result, continuation: Continuation<*>?) :
    AnsweringTask(result, "URL_TEST_FAILED", { NanoCore.urlTestStreamPoll(requestId) })

/** TCP connect time to server:port in ms, or -1 when the connect fails. */
class NodeLatencyTask(
    port: Int,
    continuation: Continuation<*>?,
    activity: MainActivity,
    result: MethodChannel.Result,
    server: String,
) : AnsweringTask(result, "NODE_LATENCY_FAILED", {
    // nanoTime is monotonic, so the measured time does not jump with wall-clock changes.
    val started = System.nanoTime()
    try {
        // connect waits at most CONNECT_TIMEOUT_MS and use closes the socket either way. Example:
        // a connect taking 42,300,000 ns answers 42, since integer division drops the fraction. A
        // timeout, refused port or unresolvable host answers -1, not an error.
        Socket().use { it.connect(InetSocketAddress(server, port), NodeLatencyTask.CONNECT_TIMEOUT_MS) }
        ((System.nanoTime() - started) / 1_000_000L).toInt()
    } catch (_: Exception) {
        -1
    }
}) {
    companion object {
        const val CONNECT_TIMEOUT_MS = 5_000
    }
}
