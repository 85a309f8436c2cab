/*
 * Runs the VPN as a foreground VpnService that owns the whole tunnel lifecycle. onStartCommand
 * picks a config (from a one-shot file, the in-memory copy or a persisted backup) and starts
 * doStart on a worker thread. doStart establishes the TUN interface and passes its detached
 * descriptor, plus a JSON config built from the first usable outbound node, to NanoCore. doStop
 * tears down the loops, the network callback and the core, in that order. Revocation, task removal
 * and destruction arm AlarmManager restarts that reload the persisted backup. Every step writes
 * throttled lines to a size-bounded diagnostics file under filesDir/nanocore.
 */
package com.miriza.aero_client

import aero.ControlBinder
import aero.CoreStatsSnapshot
import aero.DefaultNetworkCallback
import aero.StopReceiver

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import androidx.core.content.ContextCompat

import com.miriza.nanocore.NanoCore
import com.miriza.nanocore.SocketProtector

import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

/**
 * Its protect override wraps VpnService.protect with a retry. doStart passes this instance to
 * NanoCore.setSocketProtector before the tunnel exists.
 */
class AeroVpnService : VpnService(), SocketProtector {

    /**
     * Returned from onBind for every bind that is not the system's VPN bind, so app components
     * reach the service through it.
     */
    private val controlBinder = ControlBinder(this)
    companion object {
        private const val TAG = "AeroVpn"
        // The stop action is the filter of the non-exported stopReceiver and the target of the
        // notification's stop button. The started and stopped broadcasts are always limited to
        // this package with setPackage.
        const val ACTION_STOP = "com.velochron.client.STOP"
        const val ACTION_STARTED = "com.velochron.client.VPN_STARTED"
        const val ACTION_STOPPED = "com.velochron.client.VPN_STOPPED"
        const val ACTION_NETWORK_CHANGED = "com.velochron.client.NETWORK_CHANGED"
        const val EXTRA_ERROR = "error"
        const val EXTRA_CONFIG_PATH = "config_path"
        const val EXTRA_ROUTING_MODE = "routing_mode"
        private const val CHANNEL_ID = "velochron_vpn"
        private const val NOTIFICATION_ID = 1
        // Besides the 1 s sampling period, this value bounds how long stopNotificationTrafficLoop
        // joins the loop thread: 1000 / 4 = 250 ms.
        private const val NOTIFICATION_RATE_POLL_MS = 1_000L
        // The stats loop sleeps 15 s while the screen is interactive and 60 s otherwise.
        private val STATS_POLL_SCREEN_ON_MS = 15_000L
        private val STATS_POLL_SCREEN_OFF_MS = 60_000L
        // waitForVpnNetworkRelease polls every 250 ms for at most 10 s, which is about 40 checks
        // before a start is deferred.
        private const val VPN_NETWORK_RELEASE_TIMEOUT_MS = 10_000L
        private const val VPN_NETWORK_RELEASE_POLL_MS = 250L
        // protect waits up to 1.5 s for a physical network, checking every 150 ms (about 10
        // checks), before its single retry.
        private const val PROTECT_RETRY_WAIT_MS = 1_500L
        private const val PROTECT_RETRY_POLL_MS = 150L
        // The start wake lock has a 2 minute timeout, so the system releases it even if a start
        // thread never reaches its finally block.
        private const val START_WAKE_LOCK_TIMEOUT_MS = 120_000L
        private const val NETWORK_CONTEXT_FLUSH_THROTTLE_MS = 5_000L
        private const val SYSTEM_DNS_REFRESH_THROTTLE_MS = 5_000L
        // These files live in filesDir/nanocore. Together, the backup and mode files let alarm or
        // sticky restarts rebuild the session without the app.
        private const val CONFIG_BACKUP_FILE = ".vpn_config_backup"
        private const val EXPLICIT_STOP_MARKER_FILE = ".vpn_explicit_stop_marker"
        // 30 * 60 * 1000 = 1,800,000 ms. Within this time after an explicit stop, a start that
        // finds no config exits silently instead of broadcasting a stop.
        private const val EXPLICIT_STOP_MARKER_TTL_MS = 30 * 60 * 1000L
        private const val ROUTING_MODE_FILE = ".vpn_routing_mode"
        // The three restart alarms use request codes 9001, 9002 and 9003. cancelRestartAlarms must
        // rebuild the same codes to find them.
        private const val ALARM_REQUEST_BASE = 9001
        const val NATIVE_EVENTS_FILE = "native_abnormal_stop.log"
        const val NATIVE_DIAG_FILE = "native_diagnostics.log"
        // When the diagnostics file grows past 65,536 bytes, appendBoundedNativeLog keeps only its
        // last 32,768 characters.
        private const val NATIVE_DIAG_MAX_BYTES = 64 * 1024

        private const val TUN_ADDR = "172.19.0.1"
        private const val TUN_PREFIX = 30
        private const val FAKEIP_ADDR = "198.18.0.1"
        private const val FAKEIP_PREFIX = 16
        private const val FAKEIP_DNS = "198.18.0.2"
        private const val FAKEIP_V6_ADDR = "fd66:1234:5678:9abc::1"
        private const val FAKEIP_V6_PREFIX = 64

        // The same MTU goes to the Builder and, as tun_mtu, to the core config, so both sides
        // agree on packet size.
        private const val TUN_MTU = 9000
    }

    /**
     * This lock serialises start, stop, revoke handling and every write of pendingConfig and
     * pendingRoutingMode. waitForVpnNetworkRelease also uses it as a monitor, releasing it while
     * it waits.
     */
    private val startStopLock = Any()
    /**
     * Guards notificationTrafficThread and notificationTrafficGeneration. The running flag is read
     * without it by the loop itself.
     */
    private val notificationTrafficLock = Any()
    private var startWakeLock: PowerManager.WakeLock? = null
    private var statsThread: Thread? = null
    @Volatile private var notificationTrafficThread: Thread? = null
    /**
     * Bumped on every start and stop of the traffic loop. A thread whose captured generation no
     * longer matches stops updating the notification and exits.
     */
    @Volatile private var notificationTrafficGeneration = 0L
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    @Volatile private var statsLoopRunning = false
    @Volatile private var notificationTrafficLoopRunning = false
    /**
     * When set, doStop returns at once. A successful start clears it, and so does the delayed
     * reconnect in onRevoke. onRevoke sets it without calling doStop, so the persisted config
     * survives.
     */
    @Volatile private var stopCalled = false
    /**
     * Non-null exactly while a tunnel is established. After detachFd the held object no longer
     * owns the native descriptor, so it serves only as the running marker that the start, restart
     * and destroy checks read.
     */
    @Volatile private var tunFd: ParcelFileDescriptor? = null
    @Volatile private var lastNotificationText = ""
    /**
     * True while restart alarms are armed for the current episode, so repeated revoke or destroy
     * events do not re-arm them.
     */
    @Volatile private var alarmScheduled = false
    /**
     * One key/time pair each for abnormal reports and diagnostics. Only a repeat of the most
     * recent key is suppressed.
     */
    @Volatile private var lastAbnormalReportKey = ""
    @Volatile private var lastAbnormalReportMs = 0L
    @Volatile private var lastNativeDiagKey = ""
    @Volatile private var lastNativeDiagMs = 0L

    /**
     * Both counters run for the life of the service object. They appear in every lifecycle context
     * string as calls/failures.
     */
    private val protectCallCount = AtomicLong(0)
    private val protectFailCount = AtomicLong(0)
    /**
     * Makes flushNetworkContext ignore the first callback after each registration.
     */
    private val networkCallbackPrimed = AtomicBoolean(false)
    private val lastNetworkContextFlushAt = AtomicLong(0L)
    /**
     * The sequence number of the newest start attempt. doStart compares it after waiting, to tell
     * whether another start replaced it.
     */
    @Volatile private var activeLifecycleSeq = 0L
    /**
     * These per-session fields are reset at the start of each doStart and rendered by
     * vpnLifecycleContext as reasons and ages.
     */
    @Volatile private var lastStartReason = ""
    @Volatile private var lastStopReason = ""
    @Volatile private var lastStartAtMs = 0L
    @Volatile private var lastStopAtMs = 0L
    @Volatile private var lastTunEstablishedAtMs = 0L
    @Volatile private var lastNanoStartedAtMs = 0L
    @Volatile private var lastRoutingMode = ""
    @Volatile private var lastNodeType = ""
    private val lifecycleSeq = AtomicLong(0)
    private val stopReceiver = StopReceiver(this)
    /**
     * The previous stats snapshot, used to compute deltas. It is reset by both startStatsLoop and
     * stopStatsLoop, so each session's first snapshot reports totals.
     */
    private var lastCoreStats: CoreStatsSnapshot? = null
    /**
     * The config JSON and routing mode that the next doStart uses. They are filled from the start
     * file, the persisted backup or a successful profile switch.
     */
    @Volatile private var pendingConfig = ""
    @Volatile private var pendingRoutingMode = "rule"

    /**
     * The system binds with SERVICE_INTERFACE and must get the VpnService binder. Any other
     * intent, including a null one, gets controlBinder.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return if (intent?.action == VpnService.SERVICE_INTERFACE) super.onBind(intent)
        else controlBinder
    }

    @Suppress("DEPRECATION")
    private fun acquireStartWakeLock(reason: String) {
        // The lock is created once per cycle and is not reference counted, so overlapping start
        // and reconnect acquisitions collapse into one hold that a single release frees.
        if (startWakeLock == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            startWakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Skyvane::VPN-Start"
            ).apply { setReferenceCounted(false) }
        }
        startWakeLock?.acquire(START_WAKE_LOCK_TIMEOUT_MS)
    }

    /**
     * Releasing an already-timed-out lock can throw, which is ignored. Nulling the field makes the
     * next acquire create a fresh lock.
     */
    private fun releaseStartWakeLock() {
        try {
            startWakeLock?.release()
        } catch (_: Exception) {
        }
        startWakeLock = null
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Foreground state is entered immediately on creation, before any start command is
        // processed.
        startForeground(NOTIFICATION_ID, buildNotification("启动中..."))
        ContextCompat.registerReceiver(
            this,
            stopReceiver,
            IntentFilter(ACTION_STOP),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Chooses the config under startStopLock, then runs doStart on a worker thread so the main
     * thread returns at once. Every missing-config exit returns START_NOT_STICKY; a start handed
     * to the worker returns START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val configPath = intent?.getStringExtra(EXTRA_CONFIG_PATH)
        startForeground(NOTIFICATION_ID, buildNotification("Starting..."))

        synchronized(startStopLock) {
            val requestedPath = configPath ?: ""
            // Order of sources: the file named in the intent, then the config already in memory,
            // then the persisted backup. Example: a path to an empty file with pendingConfig
            // already set keeps that config, but still takes the intent's routing mode.
            if (requestedPath.isNotEmpty()) {
                val loadedConfig = try {
                    val configFile = File(requestedPath)
                    val config = configFile.readText()
                    // The handoff file is deleted right after reading, so it is consumed once. A
                    // later intent with the same path reads nothing and falls back.
                    configFile.delete()
                    config
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to read VPN start config from $requestedPath", e)
                    ""
                }
                val requestedMode = intent?.getStringExtra(EXTRA_ROUTING_MODE) ?: "rule"
                pendingRoutingMode = requestedMode
                // A non-blank file replaces the in-memory config and is persisted at once. That
                // persisting also deletes any explicit-stop marker.
                if (loadedConfig.isNotBlank()) {
                    pendingConfig = loadedConfig
                    persistConfig(pendingConfig, pendingRoutingMode)
                } else if (pendingConfig.isEmpty()) {
                    // The path was given but unreadable and nothing is in memory, so the backup is
                    // used and the recovery is logged with the recovered length.
                    val (backupConfig, backupMode) = loadPersistedConfig()
                    pendingConfig = backupConfig
                    pendingRoutingMode = backupMode
                    recordNativeDiagnostic(
                        "lifecycle_start_config_path_empty startId=$startId flags=$flags path=${File(requestedPath).name} recoveredBytes=${backupConfig.length}",
                        includeNetworkState = true,
                        diagThrottleMs = 5_000L,
                        diagKey = "lifecycle_start_config_path_empty",
                    )
                }
            } else if (pendingConfig.isEmpty()) {
                // No path at all, as with the extra-less restart alarm intents or a sticky restart
                // with a null intent: only the backup can supply the config.
                val (backupConfig, backupMode) = loadPersistedConfig()
                pendingConfig = backupConfig
                pendingRoutingMode = backupMode
            }
            if (pendingConfig.isEmpty()) {
                // After a recent explicit stop, the backup was deleted on purpose. The restart is
                // dropped quietly: alarms cancelled, foreground removed, no stop broadcast.
                if (hasRecentExplicitStopMarker()) {
                    recordNativeDiagnostic(
                        "lifecycle_start_ignored reason=missing_config_after_explicit_stop startId=$startId flags=$flags",
                        includeNetworkState = true,
                        diagThrottleMs = 5_000L,
                        diagKey = "lifecycle_start_ignored_missing_config",
                    )
                    cancelRestartAlarms()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf(startId)
                    return START_NOT_STICKY
                }
                // No path and no backup: doStop reports a missing persisted config as an error
                // stop, but keeps files and alarms.
                if (requestedPath.isEmpty()) {
                    doStop("Missing persisted config", clearConfig = false)
                    return START_NOT_STICKY
                } else {
                    // A path was supplied but yielded nothing and no backup exists. The start is
                    // abandoned with a plain ACTION_STOPPED broadcast that carries no error extra.
                    recordNativeDiagnostic(
                        "lifecycle_start_ignored reason=missing_config startId=$startId flags=$flags hasConfigPath=${requestedPath.isNotEmpty()}",
                        includeNetworkState = true,
                        diagThrottleMs = 5_000L,
                        diagKey = "lifecycle_start_ignored_missing_config",
                    )
                    cancelRestartAlarms()
                    sendBroadcast(Intent(ACTION_STOPPED).setPackage(packageName))
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf(startId)
                    return START_NOT_STICKY
                }
            }
        }

        // The wake lock covers the worker thread, which releases it in finally whether doStart
        // returns, stops early or throws.
        acquireStartWakeLock("start")

        // doStart 在后台线程执行，主线程立即返回
        Thread(null, {
            try {
                doStart("service_start")
            } catch (e: Exception) {
                Log.e(TAG, "Start failed", e)
                // Exceptions from doStart, such as a failed core start, end in an error stop that
                // keeps the persisted config so restart alarms can retry.
                doStop(e.message ?: "Start failed", clearConfig = false)
            } finally {
                releaseStartWakeLock()
            }
        }, "aero-vpn-start").start()

        // START_STICKY lets the system recreate the service with a null intent, which then takes
        // the backup branch above.
        return START_STICKY
    }

    /**
     * Tears the session down by hand instead of through doStop, so the config, receiver and
     * service stay. It arms the restart alarms, then tries its own reconnect 2 s later on the main
     * looper.
     */
    override fun onRevoke() {
        recordAbnormalDisconnect(
            "android_onRevoke: system revoked VPN; scheduling reconnect",
        )
        synchronized(startStopLock) {
            stopCalled = true
            stopNetworkCallback()
            stopStatsLoop()
            stopNotificationTrafficLoop()
            try { NanoCore.stopService() } catch (_: Exception) {}
            // The descriptor was detached into the core, so only the marker is cleared here.
            tunFd = null
            updateNotification("VPN 已断开，重连中...")
        }
        // The alarms remain armed even if the reconnect below succeeds. Their start commands later
        // reach doStart, which finds tunFd set and only rebroadcasts ACTION_STARTED.
        scheduleRestart()
        // 2s 后从已保存的配置重新启动
        Handler(mainLooper).postDelayed({
            // The disk backup replaces whatever was in memory, and the stop flag is cleared so the
            // reconnect's own failure path can still run doStop.
            val hasConfig = synchronized(startStopLock) {
                stopCalled = false
                val (backupConfig, backupMode) = loadPersistedConfig()
                pendingConfig = backupConfig
                pendingRoutingMode = backupMode
                backupConfig.isNotEmpty()
            }
            if (hasConfig) {
                try {
                    startForeground(NOTIFICATION_ID, buildNotification("重连中..."))
                } catch (_: Exception) {
                }
                acquireStartWakeLock("reconnect")
                Thread(null, {
                    try {
                        doStart("auto_reconnect")
                    } catch (e: Exception) {
                        recordAbnormalDisconnect(
                            "android_auto_reconnect_failed: ${e.message ?: e.javaClass.simpleName}",
                            e,
                        )
                        doStop(e.message ?: "Start failed", clearConfig = false)
                    } finally {
                        releaseStartWakeLock()
                    }
                }, "aero-vpn-reconnect").start()
            }
        }, 2_000L)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // A restart is armed only for a live, not-stopped tunnel. Removing the task after doStop,
        // or before any tunnel exists, does nothing.
        val shouldRestart = synchronized(startStopLock) { tunFd != null && !stopCalled }
        if (shouldRestart) {
            recordAbnormalDisconnect(
                "android_onTaskRemoved: active VPN task removed; scheduling restart",
            )
            scheduleRestart()
            startForeground(NOTIFICATION_ID, buildNotification("已连接"))
        }
    }

    override fun onDestroy() {
        // Read before teardown. The same condition as onTaskRemoved decides whether destruction
        // counts as abnormal.
        val shouldRestart = synchronized(startStopLock) { tunFd != null && !stopCalled }
        if (shouldRestart) {
            recordAbnormalDisconnect(
                "android_onDestroy: service destroyed with active VPN; scheduling restart",
            )
            scheduleRestart()
            // The alarms start a new session, so this one's callback, stats loop and core end here.
            synchronized(startStopLock) {
                stopNetworkCallback()
                stopStatsLoop()
                try { NanoCore.stopService() } catch (_: Exception) {}
            }
        }
        // These run on every destroy. The receiver may already be unregistered by doStop, and the
        // resulting exception is ignored.
        releaseAllWakeLocks()
        stopNotificationTrafficLoop()
        try { unregisterReceiver(stopReceiver) } catch (_: Exception) {}
        super.onDestroy()
    }

    /**
     * Each call is counted. On failure or exception, the calling thread can block up to 1.5 s
     * waiting for a usable non-VPN network, then retries once. Failures are logged for the first
     * three and every tenth: failures 1, 2, 3, 10, 20 are written, 4 to 9 are not.
     */
    override fun protect(socket: Int): Boolean {
        val callIndex = protectCallCount.incrementAndGet()
        var ok = try {
            super.protect(socket)
        } catch (e: Exception) {
            recordNativeDiagnostic(
                "protect_throw fd=$socket total=$callIndex err=${e.javaClass.simpleName}:${e.message ?: ""}",
                includeNetworkState = true,
                diagThrottleMs = 15_000L,
                diagKey = "protect_throw",
            )
            false
        }
        // 失败时等待物理网络可用后重试一次
        if (!ok && waitForUsablePhysicalNetwork("protect_retry")) {
            // The retry result replaces the first one, so a socket counts as protected if either
            // attempt succeeded.
            val retried = try {
                super.protect(socket)
            } catch (e: Exception) {
                recordNativeDiagnostic(
                    "protect_retry_throw fd=$socket total=$callIndex err=${e.javaClass.simpleName}:${e.message ?: ""}",
                    includeNetworkState = true,
                    diagThrottleMs = 15_000L,
                    diagKey = "protect_retry_throw",
                )
                false
            }
            recordNativeDiagnostic(
                "protect_retry_result fd=$socket total=$callIndex ok=$retried",
                includeNetworkState = true,
                diagThrottleMs = 15_000L,
                diagKey = "protect_retry_result",
            )
            ok = retried
        }
        if (ok) {
            // Only the first call overall can log first_ok. If call 1 fails, no success line is
            // ever written this way.
            if (callIndex == 1L) {
                recordNativeDiagnostic(
                    "protect_first_ok total=$callIndex",
                    includeNetworkState = true,
                    diagThrottleMs = 0L,
                    diagKey = "protect_first_ok",
                )
            }
        } else {
            val failCount = protectFailCount.incrementAndGet()
            if (failCount <= 3L || failCount % 10L == 0L) {
                recordNativeDiagnostic(
                    "protect_failed fd=$socket total=$callIndex fail=$failCount",
                    includeNetworkState = true,
                    diagThrottleMs = 15_000L,
                    diagKey = "protect_failed",
                )
            }
        }
        return ok
    }

    /**
     * Builds the tunnel and starts NanoCore. It holds startStopLock throughout, except between the
     * polls of the VPN-release wait of up to 10 s, so doStop, the profile setters and new start
     * requests wait behind it only briefly. Early exits go through doStop and keep the config.
     * After establish, failures close the detached fd and rethrow to the caller's thread.
     */
    private fun doStart(startReason: String = "start") {
        synchronized(startStopLock) {
            // A start with a live tunnel is idempotent. It only clears the alarm flag and
            // rebroadcasts ACTION_STARTED, which is how alarm-driven restarts that arrive after a
            // reconnect end.
            if (tunFd != null) {
                recordNativeDiagnostic(
                    "lifecycle_start_skip reason=$startReason activeSeq=${activeLifecycleSeq}",
                    includeNetworkState = true,
                    diagThrottleMs = 0L,
                    diagKey = "lifecycle_start_skip",
                )
                // 服务已在运行，发送 VPN_STARTED 通知前端
                alarmScheduled = false
                sendBroadcast(Intent(ACTION_STARTED).setPackage(packageName))
                return
            }
            // A fresh sequence number and cleared timestamps make the lifecycle context describe
            // this attempt only. Clearing lastStopAtMs to 0 lets the post-wait check detect any
            // stop that happens while waiting.
            val startSeq = lifecycleSeq.incrementAndGet()
            val startMs = System.currentTimeMillis()
            activeLifecycleSeq = startSeq
            lastStartReason = startReason
            lastStartAtMs = startMs
            lastStopReason = ""
            lastStopAtMs = 0L
            lastTunEstablishedAtMs = 0L
            lastNanoStartedAtMs = 0L
            lastRoutingMode = ""
            lastNodeType = ""
            recordNativeDiagnostic(
                "lifecycle_start seq=$startSeq reason=$startReason pendingBytes=${pendingConfig.length}",
                includeNetworkState = true,
                diagThrottleMs = 0L,
                diagKey = "lifecycle_start",
            )
            // When IntegrityGuard.quickCheck returns false, the start ends as an error stop that
            // keeps the config.
            if (!IntegrityGuard.quickCheck(this)) {
                Log.e(TAG, "Service unavailable")
                doStop("Service unavailable", clearConfig = false)
                return
            }

            val configJson = pendingConfig
            if (configJson.isBlank()) {
                Log.e(TAG, "Empty config")
                doStop("Empty config", clearConfig = false)
                return
            }
            // Any mode other than a case-insensitive, trimmed "global" runs as "rule".
            val routingMode = normalizeRoutingMode(pendingRoutingMode)

            val dataDir = File(filesDir, "nanocore")
            dataDir.mkdirs()

            // Rule files are extracted first because buildNanoCoreConfig rejects rule mode when
            // either .mrs file is missing.
            extractSRSFiles(configJson, dataDir.absolutePath)

            val nodeType = detectPrimaryNodeType(configJson)
            lastRoutingMode = routingMode
            lastNodeType = nodeType
            recordNativeDiagnostic(
                "start_begin seq=$startSeq mode=$routingMode nodeType=$nodeType configBytes=${configJson.length}",
                includeNetworkState = true,
                diagThrottleMs = 0L,
                diagKey = "start_begin",
            )

            // The protector is registered before the core starts, so sockets the core creates
            // during startup can already be protected.
            NanoCore.setSocketProtector(this)

            // Null covers no parsable node, a blank server or non-positive port, a default-type
            // node without SNI, rule mode without rule files, and any exception while building.
            val nanoConfig = buildNanoCoreConfig(configJson, dataDir.absolutePath, routingMode)
                ?: run {
                    Log.e(TAG, "Failed to build NanoCore config")
                    doStop("Failed to build NanoCore config (check SNI/server fields)", clearConfig = false)
                    return
                }

            // A non-null prepare intent means the user has not granted VPN consent. The stop is
            // recorded only as a throttled notice, not as an abnormal disconnect.
            if (vpnPermissionRequired()) {
                recordNativeDiagnostic(
                    "vpn_permission_required_before_establish reason=$startReason",
                    includeNetworkState = true,
                    diagThrottleMs = 5_000L,
                    diagKey = "vpn_permission_required_before_establish",
                )
                doStop("VPN permission required", clearConfig = false, recordError = false)
                return
            }
            // Establishing while another VPN network is still up is deferred rather than
            // attempted. The wait releases startStopLock between polls.
            if (!waitForVpnNetworkRelease(startReason)) {
                doStop(
                    "VPN establish deferred: previous VPN network still active",
                    clearConfig = false,
                    recordError = false,
                )
                return
            }
            // A stop or another start that ran while the wait gave up the lock takes precedence.
            if (activeLifecycleSeq != startSeq || lastStopAtMs != 0L) return

            // All IPv4 and IPv6 traffic is routed into the tunnel. It carries the small TUN
            // subnet, the fake-IP IPv4 /16 and an IPv6 /64, and its only resolver is inside the
            // fake-IP range.
            val builder = Builder()
                .setSession("Skyvane")
                .setMtu(TUN_MTU)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .addAddress(TUN_ADDR, TUN_PREFIX)
                .addAddress(FAKEIP_ADDR, FAKEIP_PREFIX)
                .addAddress(FAKEIP_V6_ADDR, FAKEIP_V6_PREFIX)
                .addDnsServer(FAKEIP_DNS)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // setMetered exists from Android 10. Marking the VPN unmetered keeps the tunnel
                // from making the underlying network look metered.
                builder.setMetered(false)
            }

            // Android 13 is the first level with excludeRoute. Private, carrier-NAT,
            // link-local, loopback, multicast and broadcast ranges stay off the tunnel; on older
            // releases they are routed into it. A failing prefix is logged and skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val cidrs = listOf(
                    "10.0.0.0" to 8,
                    "172.16.0.0" to 12,
                    "192.168.0.0" to 16,
                    "100.64.0.0" to 10,
                    "169.254.0.0" to 16,
                    "127.0.0.0" to 8,
                    "224.0.0.0" to 4,
                    "255.255.255.255" to 32,
                )
                for ((host, prefix) in cidrs) {
                    try {
                        builder.excludeRoute(IpPrefix(InetAddress.getByName(host), prefix))
                    } catch (e: Exception) {
                        Log.w(TAG, "excludeRoute $host/$prefix failed: ${e.message}")
                    }
                }
            }

            // Excluding this package keeps the app's own traffic off the tunnel. If the call
            // throws, the start still continues and only the diagnostic records selfBypass=false.
            val selfBypassApplied = try {
                builder.addDisallowedApplication(packageName)
                true
            } catch (e: Exception) {
                recordNativeDiagnostic(
                    "add_disallowed_failed err=${e.javaClass.simpleName}:${e.message ?: ""}",
                    includeNetworkState = true,
                    diagThrottleMs = 0L,
                    diagKey = "add_disallowed_failed",
                )
                false
            }
            recordNativeDiagnostic(
                "builder_ready selfBypass=$selfBypassApplied mode=$routingMode nodeType=$nodeType",
                includeNetworkState = true,
                diagThrottleMs = 0L,
                diagKey = "builder_ready",
            )

            // establish returns null when the app is no longer prepared for VPN, for example after
            // consent was revoked. That ends the start as an error stop that keeps the config.
            val fd = builder.establish()

            if (fd == null) {
                recordNativeDiagnostic(
                    "vpn_establish_returned_null seq=$startSeq reason=$startReason",
                    includeNetworkState = true,
                    diagThrottleMs = 5_000L,
                    diagKey = "vpn_establish_returned_null",
                )
                doStop("VPN establish failed", clearConfig = false)
                return
            }

            // After detachFd the ParcelFileDescriptor no longer closes the raw descriptor, which
            // passes to the core as the integer tun_fd. If the core fails, the raw number must be
            // re-adopted to be closed.
            val nativeFd = fd.detachFd()
            tunFd = fd
            lastTunEstablishedAtMs = System.currentTimeMillis()
            recordNativeDiagnostic(
                "tun_established seq=$startSeq fd=$nativeFd mode=$routingMode nodeType=$nodeType",
                includeNetworkState = true,
                diagThrottleMs = 0L,
                diagKey = "tun_established",
            )
            nanoConfig.put("tun_fd", nativeFd)
            nanoConfig.put("tun_mtu", TUN_MTU)
            // If startService throws, the descriptor is closed and the marker cleared before the
            // exception goes to the worker thread, whose catch runs doStop.
            val started = try {
                NanoCore.startService(nanoConfig.toString(), 50)
            } catch (e: Exception) {
                try { ParcelFileDescriptor.adoptFd(nativeFd).close() } catch (_: Exception) {}
                tunFd = null
                throw e
            }

            // On success the stats loop, traffic loop and default-network callback start. The stop
            // flag and alarm flag reset before ACTION_STARTED is sent.
            if (started) {
                lastNanoStartedAtMs = System.currentTimeMillis()
                recordNativeDiagnostic(
                    "nanocore_started seq=$startSeq mode=$routingMode nodeType=$nodeType",
                    includeNetworkState = true,
                    diagThrottleMs = 0L,
                    diagKey = "nanocore_started",
                )
                startStatsLoop()
                startNotificationTrafficLoop()
                startNetworkCallback()
                updateNotification("已连接")
                // Clears any stop flag left from an earlier session, so the next doStop for this
                // tunnel is not skipped.
                stopCalled = false
                alarmScheduled = false
                sendBroadcast(Intent(ACTION_STARTED).setPackage(packageName))
            } else {
                // A false result is handled like an exception: close the descriptor, clear the
                // marker, then throw so the caller stops with the config kept.
                try { ParcelFileDescriptor.adoptFd(nativeFd).close() } catch (_: Exception) {}
                tunFd = null
                throw RuntimeException("NanoCore.startService returned false")
            }
        }
    }

    /**
     * Runs at most once per session because of the stopCalled guard. It stops the callback, loops
     * and core, then optionally clears the config, broadcasts ACTION_STOPPED, unregisters the
     * receiver, drops foreground and stops the service.
     */
    fun doStop(error: String? = null, clearConfig: Boolean = true, recordError: Boolean = true) {
        synchronized(startStopLock) {
            if (stopCalled) return
            val stopMs = System.currentTimeMillis()
            // A null error marks a user-initiated stop, logged as explicit_stop and broadcast
            // without EXTRA_ERROR.
            lastStopReason = error ?: "explicit_stop"
            lastStopAtMs = stopMs
            recordNativeDiagnostic(
                "lifecycle_stop reason=${lastStopReason} clearConfig=$clearConfig recordError=$recordError ${vpnLifecycleContext(stopMs)}",
                includeNetworkState = true,
                diagThrottleMs = 0L,
                diagKey = "lifecycle_stop",
            )
            stopCalled = true
            stopNetworkCallback()
            stopStatsLoop()
            stopNotificationTrafficLoop()

            try { NanoCore.stopService() } catch (e: Exception) { Log.w(TAG, "Stop NanoCore error", e) }

            tunFd = null

            // Only clearConfig=true deletes the backup, writes the explicit-stop marker and
            // cancels alarms. Every error path in this class passes false, so the backup survives
            // for alarm restarts.
            if (clearConfig) {
                clearPersistedConfig()
                cancelRestartAlarms()
            }

            val intent = Intent(ACTION_STOPPED).setPackage(packageName)
            // recordError chooses between an abnormal-disconnect entry in the events file and a
            // throttled stop_notice line in the diagnostics file.
            if (error != null) {
                intent.putExtra(EXTRA_ERROR, error)
                if (recordError) {
                    recordAbnormalDisconnect("stop_error: $error")
                } else {
                    recordNativeDiagnostic(
                        "stop_notice: $error",
                        includeNetworkState = true,
                        diagThrottleMs = 5_000L,
                        diagKey = "stop_notice",
                    )
                }
            }
            sendBroadcast(intent)

            try { unregisterReceiver(stopReceiver) } catch (_: Exception) {}
            releaseAllWakeLocks()
            stopForeground(STOP_FOREGROUND_REMOVE)
            // stopSelf without a startId stops the service even if later start commands are still
            // queued.
            stopSelf()
        }
    }

    /**
     * Reports that share their first 96 characters within 10 s are dropped. Example: the same
     * reason at 0 s and 4 s writes once; again at 11 s writes a second line. Each line carries the
     * time, reason, lifecycle context and network state.
     */
    private fun recordAbnormalDisconnect(reason: String, error: Throwable? = null) {
        val now = System.currentTimeMillis()
        // Collapse repeated symptoms (especially long native stack dumps) into a stable key.
        val keyPrefix = reason.take(96)
        if (keyPrefix == lastAbnormalReportKey && now - lastAbnormalReportMs < 10_000L) return
        lastAbnormalReportKey = keyPrefix
        lastAbnormalReportMs = now

        val context = vpnLifecycleContext(now)
        if (error != null) {
            Log.e(TAG, "ABNORMAL VPN DISCONNECT: $reason | $context", error)
        } else {
            Log.e(TAG, "ABNORMAL VPN DISCONNECT: $reason | $context")
        }
        // Persist to file.
        try {
            val dir = File(filesDir, "nanocore")
            dir.mkdirs()
            val eventLine = "$now|$reason | $context | net=${describeNetworkState()}\n"
            File(dir, NATIVE_EVENTS_FILE).appendText(eventLine)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to persist abnormal disconnect event", e)
        }
    }

    /**
     * Throttling keeps only one key and time, shared by all callers. Example: key A at 0 s, key B
     * at 1 s, key A again at 2 s with a 5 s throttle is still written, because the last key is B.
     * Writes with throttle 0 also replace the stored key.
     */
    fun recordNativeDiagnostic(
        message: String,
        includeNetworkState: Boolean = false,
        diagThrottleMs: Long = 0L,
        diagKey: String = message.take(96),
    ) {
        val now = System.currentTimeMillis()
        // Only dedup/throttle when diagThrottleMs > 0.
        // Diagnostics with diagThrottleMs=0 always write.
        if (diagThrottleMs > 0L && diagKey == lastNativeDiagKey && now - lastNativeDiagMs < diagThrottleMs) return
        lastNativeDiagKey = diagKey
        lastNativeDiagMs = now

        // Format: epoch millis, then "|diag|", the message, and optionally " | " followed by the
        // network description.
        val line = buildString {
            append(now)
            append("|diag|")
            append(message)
            if (includeNetworkState) {
                append(" | ")
                append(describeNetworkState())
            }
        }
        try {
            appendBoundedNativeLog(NATIVE_DIAG_FILE, line)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to persist native diagnostic: ${e.message}")
        }
    }

    /**
     * The size check runs before appending. Example: a 70,000-byte file is cut to its last 32,768
     * characters, possibly mid-line, and then the new line is added, truncated to 4,096 characters
     * plus a newline.
     */
    private fun appendBoundedNativeLog(fileName: String, line: String) {
        val dir = File(filesDir, "nanocore")
        dir.mkdirs()
        val file = File(dir, fileName)
        val shouldTrim = file.exists() && file.length() > NATIVE_DIAG_MAX_BYTES
        if (shouldTrim) {
            val existing = file.readText()
            val keep = NATIVE_DIAG_MAX_BYTES / 2
            val suffix = existing.substring(maxOf(0, existing.length - keep))
            file.writeText(suffix)
        }
        file.appendText("${line.take(4096)}\n")
    }

    /**
     * Uses the same selection rule as buildNanoCoreConfig: the first node whose lowercased type is
     * one of the four listed, else the first node. It returns "aero" when there are no nodes or
     * the chosen node has no type.
     */
    private fun detectPrimaryNodeType(configJson: String): String {
        val nodes = parseConfigNodes(configJson)
        if (nodes.isEmpty()) return "aero"
        val compatible = setOf("anytls", "aero_v2", "aero", "morph")
        val primary = nodes.firstOrNull {
            it.optString("type", "").lowercase() in compatible
        } ?: nodes.first()
        return primary.optString("type", "aero").lowercase()
    }

    /**
     * prepare throwing is treated as "no permission needed", so the start goes on and establish
     * decides.
     */
    private fun vpnPermissionRequired(): Boolean {
        return try {
            VpnService.prepare(this) != null
        } catch (e: Exception) {
            recordNativeDiagnostic(
                "vpn_prepare_check_failed err=${e.javaClass.simpleName}:${e.message ?: ""}",
                includeNetworkState = true,
                diagThrottleMs = 10_000L,
                diagKey = "vpn_prepare_check_failed",
            )
            false
        }
    }

    /**
     * One log line with the session sequence, the running flags, reasons, ages since each
     * milestone, mode, node type and protect calls/failures. A throwing isRunning shows as err:
     * plus the exception class.
     */
    private fun vpnLifecycleContext(nowMs: Long): String {
        val nanoRunning = try { NanoCore.isRunning().toString() } catch (e: Exception) { "err:${e.javaClass.simpleName}" }
        return "seq=$activeLifecycleSeq tun=${tunFd != null} nano=$nanoRunning stats=$statsLoopRunning stopCalled=$stopCalled alarm=$alarmScheduled startReason=${lastStartReason.ifEmpty { "n/a" }} startAge=${ageMs(nowMs, lastStartAtMs)} stopReason=${lastStopReason.ifEmpty { "n/a" }} stopAge=${ageMs(nowMs, lastStopAtMs)} tunAge=${ageMs(nowMs, lastTunEstablishedAtMs)} nanoAge=${ageMs(nowMs, lastNanoStartedAtMs)} mode=${lastRoutingMode.ifEmpty { "n/a" }} node=${lastNodeType.ifEmpty { "n/a" }} protect=${protectCallCount.get()}/${protectFailCount.get()}"
    }

    /**
     * Example: now 10,500 and then 10,000 gives "500ms". A zero timestamp, meaning never set this
     * session, gives "n/a".
     */
    private fun ageMs(nowMs: Long, thenMs: Long): String {
        return if (thenMs > 0L) "${nowMs - thenMs}ms" else "n/a"
    }

    /**
     * Describes the active network and at most 8 of all networks, each with transports, interface
     * and IPv4 DNS count; any further networks become "...". Any exception is folded into the
     * returned string, so logging never throws from here.
     */
    private fun describeNetworkState(): String {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return "cm=null"
            val active = cm.activeNetwork
            val activeCaps = if (active != null) cm.getNetworkCapabilities(active) else null
            val networks = cm.allNetworks.joinToString(separator = ";", limit = 8, truncated = "...") { network ->
                val caps = cm.getNetworkCapabilities(network)
                val link = cm.getLinkProperties(network)
                val dns4 = link?.dnsServers?.count { it is Inet4Address } ?: 0
                "$network{${formatCapabilities(caps)},if=${link?.interfaceName ?: "?"},dns4=$dns4}"
            }
            "sdk=${Build.VERSION.SDK_INT} interactive=${isDeviceInteractive()} active=$active activeCaps=${formatCapabilities(activeCaps)} networks=[$networks]"
        } catch (e: Exception) {
            "network_state_error=${e.javaClass.simpleName}:${e.message ?: ""}"
        }
    }

    /**
     * Lists transports in the fixed order wifi, cell, eth, vpn, bt joined by "+", or "none". It
     * then adds the internet, validated and not-VPN flags.
     */
    private fun formatCapabilities(caps: NetworkCapabilities?): String {
        if (caps == null) return "caps=null"
        val transports = mutableListOf<String>()
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transports.add("wifi")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transports.add("cell")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transports.add("eth")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) transports.add("vpn")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) transports.add("bt")
        val tr = if (transports.isEmpty()) "none" else transports.joinToString("+")
        return "tr=$tr inet=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}" +
            " valid=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}" +
            " notVpn=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)}"
    }

    @Suppress("DEPRECATION")
    private fun isDeviceInteractive(): Boolean {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isInteractive
    }

    /**
     * Missing counters default to 0. Malformed JSON returns null, and the stats loop then skips
     * that poll.
     */
    private fun parseCoreStatsSnapshot(json: String): CoreStatsSnapshot? {
        return try {
            val j = JSONObject(json)
            CoreStatsSnapshot(
                dnsQ = j.optLong("dnsQ", 0),
                compassCN = j.optLong("compassCN", 0),
                compassPxy = j.optLong("compassPxy", 0),
                tcpFwd = j.optLong("tcpFwd", 0),
                dialErr = j.optLong("dialErr", 0),
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Deltas are taken against the last stored snapshot, or are the totals on the first. When
     * nothing rose, it returns before storing, so the old baseline stays. Example: dialErr 5 then
     * 8 gives delta 3 and one line, throttled to one per 60 s.
     */
    private fun logDnsAndSplitInfo(current: CoreStatsSnapshot) {
        val p = lastCoreStats
        val dDnsQ = if (p == null) current.dnsQ else current.dnsQ - p.dnsQ
        val dCN = if (p == null) current.compassCN else current.compassCN - p.compassCN
        val dPxy = if (p == null) current.compassPxy else current.compassPxy - p.compassPxy
        val dTcp = if (p == null) current.tcpFwd else current.tcpFwd - p.tcpFwd
        val dErr = if (p == null) current.dialErr else current.dialErr - p.dialErr

        if (p != null && dDnsQ <= 0 && dCN <= 0 && dPxy <= 0 && dTcp <= 0 && dErr <= 0) return

        val dnsQ = current.dnsQ
        val tcpFwd = current.tcpFwd
        val dialErr = current.dialErr

        if (dErr > 0) {
            recordNativeDiagnostic(
                "dialErr_delta=$dErr total=$dialErr dns=$dnsQ tcp=$tcpFwd",
                includeNetworkState = true,
                diagThrottleMs = 60_000L,
                diagKey = "dialErr_delta",
            )
        }

        lastCoreStats = current
    }

    /**
     * The first call after each registration only primes the flag. After that the core is told of
     * a network change at most once per 5 s of elapsedRealtime. Example: flushes at 100,000 ms,
     * then 103,000 is skipped and 105,000 flushes. The compare-and-set lets only one of several
     * concurrent callers flush.
     */
    fun flushNetworkContext(reason: String) {
        // 首次回调只做标记，不触发 flush
        if (networkCallbackPrimed.compareAndSet(false, true)) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        val last = lastNetworkContextFlushAt.get()
        if (now - last < NETWORK_CONTEXT_FLUSH_THROTTLE_MS) return
        if (!lastNetworkContextFlushAt.compareAndSet(last, now)) return
        try {
            NanoCore.onNetworkChanged()
        } catch (e: Exception) {
            Log.w(TAG, "NanoCore network context flush failed reason=$reason", e)
        }
    }

    /**
     * Called from doStart while startStopLock is held. It resets priming and the DNS refresh
     * state, so the new session's first DNS refresh always pushes.
     */
    private fun startNetworkCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallbackPrimed.set(false)
        lastSystemDnsRefreshAt.set(0L)
        lastSystemDnsRefreshPayload = ""
        val callback = DefaultNetworkCallback(this)
        cm.registerDefaultNetworkCallback(callback)
        networkCallback = callback
        recordNativeDiagnostic(
            "network_callback_registered",
            includeNetworkState = true,
            diagThrottleMs = 0L,
            diagKey = "network_callback_registered",
        )
    }

    private fun stopNetworkCallback() {
        // Without a registered callback this is a no-op. An unregister failure is ignored, and the
        // field is cleared either way.
        val callback = networkCallback ?: return
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
        }
        networkCallback = null
    }

    // Only re-push when the system DNS payload changes or the throttle window has passed.
    private val lastSystemDnsRefreshAt = AtomicLong(0L)
    @Volatile private var lastSystemDnsRefreshPayload = ""

    @Synchronized
    fun refreshSystemDns(reason: String) {
        try {
            val dns = collectSystemDns()
            if (dns.isEmpty()) return
            val arr = JSONArray()
            for (addr in dns) arr.put(addr)
            val payload = arr.toString()
            val now = SystemClock.elapsedRealtime()
            val ageMs = now - lastSystemDnsRefreshAt.get()
            if (payload == lastSystemDnsRefreshPayload && ageMs < SYSTEM_DNS_REFRESH_THROTTLE_MS) {
                return
            }
            NanoCore.setSystemDns(payload)
            lastSystemDnsRefreshPayload = payload
            lastSystemDnsRefreshAt.set(now)
        } catch (e: Exception) {
            Log.w(TAG, "NanoCore system DNS refresh failed reason=$reason", e)
        }
    }

    private fun resolveIPv4Host(host: String): String? {
        val ipPattern = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$")
        if (ipPattern.matcher(host).matches()) return host
        return try {
            val addrs = InetAddress.getAllByName(host)
            addrs.firstOrNull { it is Inet4Address }?.hostAddress
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Skips the notify call when the text is unchanged. buildNotification also records its text,
     * so a foreground post counts as the last shown text too.
     */
    private fun updateNotification(text: String) {
        if (lastNotificationText == text) return
        lastNotificationText = text
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification {
        lastNotificationText = text
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the stop button
        // across every notification rebuild.
        val stopIntent = PendingIntent.getBroadcast(this, 0,
            Intent(ACTION_STOP).setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Skyvane")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
                "停止", stopIntent).build())

        // From Android 12 a foreground-service notification may otherwise appear only
        // after a delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Makes the foreground notification show immediately instead of after the system's
            // deferral window.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }

        return builder.build()
    }

    private fun createNotificationChannel() {
        // Low importance posts the status silently. Creating an existing channel again is
        // harmless, so calling this on every onCreate is acceptable.
        val channel = NotificationChannel(CHANNEL_ID, "Skyvane Secure Network",
            NotificationManager.IMPORTANCE_LOW).apply { description = "VPN 连接状态" }
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(channel)
    }

    private fun releaseAllWakeLocks() {
        releaseStartWakeLock()
    }

    /**
     * A live, running loop makes this a no-op. Otherwise the generation is bumped and a new thread
     * captures it, so any older thread still exiting is already stale.
     */
    private fun startNotificationTrafficLoop() {
        synchronized(notificationTrafficLock) {
            if (notificationTrafficLoopRunning && notificationTrafficThread?.isAlive == true) {
                return
            }
            notificationTrafficLoopRunning = true
            notificationTrafficGeneration += 1L
            val generation = notificationTrafficGeneration
            notificationTrafficThread = Thread(null, Runnable {
                runNotificationTrafficLoop(generation)
            }, "aero-notification-traffic").also { it.start() }
        }
    }

    /**
     * Clears the flag and bumps the generation first, so the loop stops even before the interrupt
     * lands. It then waits up to 250 ms, never joining itself when called from the loop thread.
     * The field is cleared only if that same thread is gone; otherwise the loop's finally clears
     * it.
     */
    private fun stopNotificationTrafficLoop() {
        val threadToJoin = synchronized(notificationTrafficLock) {
            notificationTrafficLoopRunning = false
            notificationTrafficGeneration += 1L
            notificationTrafficThread
        }
        threadToJoin?.interrupt()
        if (threadToJoin != null && threadToJoin !== Thread.currentThread()) {
            try {
                threadToJoin.join(NOTIFICATION_RATE_POLL_MS / 4)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        synchronized(notificationTrafficLock) {
            if (notificationTrafficThread === threadToJoin && (threadToJoin == null || !threadToJoin.isAlive)) {
                notificationTrafficThread = null
            }
        }
        // Emptying the cached text makes the next updateNotification post even if its text matches
        // what was shown before.
        lastNotificationText = ""
    }

    private fun isNotificationTrafficLoopCurrent(generation: Long): Boolean {
        return notificationTrafficLoopRunning && notificationTrafficGeneration == generation
    }

    /**
     * The generation is checked before every notification update, so a loop stopped mid-iteration
     * never overwrites newer text. While the screen is off the baselines reset, so the first
     * sample after the screen turns on only records counters.
     */
    private fun runNotificationTrafficLoop(generation: Long) {
        try {
            var lastUp = -1L
            var lastDown = -1L
            var lastAt = System.currentTimeMillis()
            while (isNotificationTrafficLoopCurrent(generation)) {
                // 屏幕关闭时 60s 轮询且不计算速率；亮屏时 1s 采样
                val interactive = try { isDeviceInteractive() } catch (_: Exception) { false }
                if (!interactive) {
                    try {
                        // 屏灭时回到静态文案
                        if (isNotificationTrafficLoopCurrent(generation)) {
                            updateNotification("已连接")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Notification traffic update failed", e)
                    }
                    lastUp = -1L; lastDown = -1L
                } else {
                    try {
                        val traffic = readTrafficPair()
                        if (traffic != null) {
                            val (up, down) = traffic
                            if (isNotificationTrafficLoopCurrent(generation)) {
                                val now = System.currentTimeMillis()
                                if (lastUp >= 0 && lastDown >= 0) {
                                    // Example: up 10,000 then 12,048 over 1,000 ms gives 2,048
                                    // B/s, shown as 2 KB/s. A falling counter is clamped to 0, and
                                    // elapsed time to at least 1 ms, to avoid dividing by zero.
                                    val elapsedMs = (now - lastAt).coerceAtLeast(1L)
                                    val upRate = ((up - lastUp).coerceAtLeast(0L) * 1000L) / elapsedMs
                                    val downRate = ((down - lastDown).coerceAtLeast(0L) * 1000L) / elapsedMs
                                    if (isNotificationTrafficLoopCurrent(generation)) {
                                        updateNotification("已连接  ↓${formatBytesPerSecond(downRate)}  ↑${formatBytesPerSecond(upRate)}")
                                    }
                                }
                                lastUp = up; lastDown = down; lastAt = now
                            }
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Notification traffic update failed", e)
                    }
                }
                try {
                    // The sleep length comes from the screen state read at the top of the pass. An
                    // interrupt from stopNotificationTrafficLoop ends the loop.
                    Thread.sleep(if (interactive) NOTIFICATION_RATE_POLL_MS else 60_000L)
                } catch (_: InterruptedException) {
                    break
                }
            }
        } finally {
            // Clears the shared reference only if it still points at this thread, and clears the
            // running flag only if no newer start has bumped the generation.
            synchronized(notificationTrafficLock) {
                if (notificationTrafficThread === Thread.currentThread()) {
                    notificationTrafficThread = null
                    if (notificationTrafficGeneration == generation) {
                        notificationTrafficLoopRunning = false
                    }
                }
            }
        }
    }

    // NanoCore.getTraffic() 返回 "up,down"
    private fun readTrafficPair(): Pair<Long, Long>? {
        // Example: "123, 456" gives (123, 456). Fewer than two fields or a non-numeric field gives
        // null, and the loop skips that sample.
        val raw = NanoCore.getTraffic()
        val parts = raw.splitToSequence(',').toList()
        if (parts.size < 2) return null
        val up = parts[0].trim().toLongOrNull() ?: return null
        val down = parts[1].trim().toLongOrNull() ?: return null
        return up to down
    }

    /**
     * Binary units. Example: 500 gives "500 B/s", 1,536 gives "2 KB/s" after rounding, and
     * 3,145,728 gives "3.0 MB/s". Negative input shows as 0 B/s.
     */
    private fun formatBytesPerSecond(bytes: Long): String {
        val b = bytes.coerceAtLeast(0).toDouble()
        return when {
            b >= 1024 * 1024 -> "%.1f MB/s".format(Locale.US, b / 1024 / 1024)
            b >= 1024 -> "%.0f KB/s".format(Locale.US, b / 1024)
            else -> "${b.toLong()} B/s"
        }
    }

    /**
     * The check-then-set on the volatile flag assumes callers are serialised. Here the only caller
     * is doStart, which runs under startStopLock.
     */
    private fun startStatsLoop() {
        if (statsLoopRunning) return
        statsLoopRunning = true
        lastCoreStats = null
        statsThread = Thread(null, Runnable {
            while (statsLoopRunning) {
                try {
                    val statsJson = NanoCore.getStats()
                    val statsSnapshot = parseCoreStatsSnapshot(statsJson)
                    if (statsSnapshot != null) {
                        logDnsAndSplitInfo(statsSnapshot)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "CoreStats read failed", e)
                }
                try {
                    val interactive = isDeviceInteractive()
                    Thread.sleep(if (interactive) STATS_POLL_SCREEN_ON_MS else STATS_POLL_SCREEN_OFF_MS)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }, "aero-stats-loop").also { it.start() }
    }

    /**
     * It does not join the thread. The interrupt breaks the sleep, and the cleared flag ends a
     * loop that is between polls.
     */
    private fun stopStatsLoop() {
        statsLoopRunning = false
        statsThread?.interrupt()
        statsThread = null
        lastCoreStats = null
    }

    // ── Foreground VPN 自动恢复 ──────────────────────────────────────────────

    // 用 AlarmManager 安排三次重启尝试。
    private fun scheduleRestart() {
        // Arms the alarms once per episode; the flag is reset by cancelRestartAlarms, by a
        // successful start or by a start that finds the tunnel running.
        if (alarmScheduled) return
        // Without an AlarmManager, no alarms are armed and the flag stays false, so a later event
        // can try again.
        val am = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // Before Android 12 exact alarms need no special access. On 12 and later a failed
        // capability check falls back to inexact timing.
        val canExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try { am.canScheduleExactAlarms() } catch (_: Exception) { false }
        } else true

        // Exact alarms: 3s/8s/20s. Inexact fallback: 5s/15s/60s.
        val delays = if (canExact) {
            longArrayOf(3_000L, 8_000L, 20_000L)
        } else {
            longArrayOf(5_000L, 15_000L, 60_000L)
        }
        // All three delays count from one base time. Each alarm starts this service with an intent
        // that has no extras, so onStartCommand restores the persisted backup. Example: exact
        // delays fire near base+3 s, base+8 s and base+20 s.
        val base = SystemClock.elapsedRealtime()
        for ((idx, delay) in delays.withIndex()) {
            try {
                val intent = Intent(applicationContext, AeroVpnService::class.java)
                val pi = PendingIntent.getService(
                    applicationContext,
                    ALARM_REQUEST_BASE + idx,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT,
                )
                if (canExact) {
                    am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, base + delay, pi)
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, base + delay, pi)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to schedule restart alarm idx=$idx", e)
            }
        }
        // Set even if some alarms failed to schedule, so the episode is not re-armed until the
        // flag is cleared.
        alarmScheduled = true
    }

    /**
     * FLAG_NO_CREATE returns null for a request code with no live PendingIntent, so only existing
     * alarms are cancelled. The intent and codes must match those from scheduleRestart.
     */
    private fun cancelRestartAlarms() {
        val am = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        for (idx in 0 until 3) {
            try {
                val intent = Intent(applicationContext, AeroVpnService::class.java)
                val pi = PendingIntent.getService(
                    applicationContext,
                    ALARM_REQUEST_BASE + idx,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
                )
                if (pi != null) { am.cancel(pi); pi.cancel() }
            } catch (_: Exception) {
            }
        }
        alarmScheduled = false
    }

    // ── 配置持久化（重启恢复）──────────────────────────────────────

    private fun persistConfig(config: String, routingMode: String) {
        try {
            val dataDir = File(filesDir, "nanocore")
            dataDir.mkdirs()
            File(dataDir, EXPLICIT_STOP_MARKER_FILE).delete()
            File(dataDir, CONFIG_BACKUP_FILE).writeText(config)
            File(dataDir, ROUTING_MODE_FILE).writeText(routingMode)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to persist config for restart recovery", e)
        }
    }

    /**
     * Counts a network as usable when it has internet capability, is not a VPN, and is either
     * validated or has at least one IPv4 DNS server.
     */
    private fun hasUsablePhysicalNetwork(): Boolean {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.allNetworks.any { network ->
                val caps = cm.getNetworkCapabilities(network) ?: return@any false
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                ) {
                    return@any false
                }
                val hasDns4 = cm.getLinkProperties(network)?.dnsServers?.any { it is Inet4Address } == true
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) || hasDns4
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns true at once if a usable network already exists. Otherwise it polls every 150 ms and
     * gives up after 1.5 s. An interrupt restores the flag and returns false, so protect reports
     * failure without retrying.
     */
    private fun waitForUsablePhysicalNetwork(reason: String): Boolean {
        val started = SystemClock.elapsedRealtime()
        while (!hasUsablePhysicalNetwork()) {
            val waited = SystemClock.elapsedRealtime() - started
            if (waited >= PROTECT_RETRY_WAIT_MS) {
                recordNativeDiagnostic(
                    "physical_network_wait_timeout reason=$reason waitedMs=$waited",
                    includeNetworkState = true,
                    diagThrottleMs = 15_000L,
                    diagKey = "physical_network_wait_timeout",
                )
                return false
            }
            try {
                Thread.sleep(PROTECT_RETRY_POLL_MS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        val waited = SystemClock.elapsedRealtime() - started
        if (waited > 0L) {
            recordNativeDiagnostic(
                "physical_network_ready reason=$reason waitedMs=$waited",
                includeNetworkState = true,
                diagThrottleMs = 15_000L,
                diagKey = "physical_network_ready",
            )
        }
        return true
    }

    /**
     * Any network with VPN transport counts, whichever app owns it, including this service's own
     * session still being torn down. A lookup failure returns false and lets the start continue.
     */
    private fun hasActiveVpnNetwork(): Boolean {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            @Suppress("DEPRECATION")
            cm.allNetworks.any { network ->
                val caps = cm.getNetworkCapabilities(network) ?: return@any false
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A missing or non-numeric marker counts as absent. Example: written at T, checked at T + 10
     * min gives true, and at T + 31 min gives false. A marker time in the future gives a negative
     * age and also false.
     */
    private fun hasRecentExplicitStopMarker(): Boolean {
        return try {
            val markerFile = File(File(filesDir, "nanocore"), EXPLICIT_STOP_MARKER_FILE)
            val markerMs = markerFile.readText().trim().toLongOrNull() ?: return false
            val ageMs = System.currentTimeMillis() - markerMs
            ageMs in 0..EXPLICIT_STOP_MARKER_TTL_MS
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns true at once when no VPN network exists. It is called under startStopLock and waits
     * on it, so the lock is free between polls. An interrupt restores the flag and defers the
     * start.
     */
    private fun waitForVpnNetworkRelease(reason: String): Boolean {
        val started = SystemClock.elapsedRealtime()
        var waited = false
        while (hasActiveVpnNetwork()) {
            waited = true
            val elapsed = SystemClock.elapsedRealtime() - started
            if (elapsed >= VPN_NETWORK_RELEASE_TIMEOUT_MS) {
                recordNativeDiagnostic(
                    "vpn_network_release_timeout reason=$reason waitedMs=$elapsed",
                    includeNetworkState = true,
                    diagThrottleMs = 5_000L,
                    diagKey = "vpn_network_release_timeout",
                )
                return false
            }
            try {
                @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
                (startStopLock as java.lang.Object).wait(VPN_NETWORK_RELEASE_POLL_MS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        if (waited) {
            recordNativeDiagnostic(
                "vpn_network_released reason=$reason waitedMs=${SystemClock.elapsedRealtime() - started}",
                includeNetworkState = true,
                diagThrottleMs = 5_000L,
                diagKey = "vpn_network_released",
            )
        }
        return true
    }

    // ── 读取已保存的配置（启动恢复用）──────────────────────────────

    private fun loadPersistedConfig(): Pair<String, String> {
        return try {
            val dataDir = File(filesDir, "nanocore")
            val config = File(dataDir, CONFIG_BACKUP_FILE).readText()
            val mode = try { File(dataDir, ROUTING_MODE_FILE).readText() } catch (_: Exception) { "rule" }
            Pair(config, mode)
        } catch (_: Exception) {
            Pair("", "rule")
        }
    }

    /**
     * Deletes the config and mode and writes the current epoch millis as the explicit-stop marker.
     * onStartCommand reads that marker to ignore restarts for 30 minutes.
     */
    private fun clearPersistedConfig() {
        try {
            val dataDir = File(filesDir, "nanocore")
            dataDir.mkdirs()
            File(dataDir, CONFIG_BACKUP_FILE).delete()
            File(dataDir, ROUTING_MODE_FILE).delete()
            File(dataDir, EXPLICIT_STOP_MARKER_FILE).writeText(System.currentTimeMillis().toString())
        } catch (e: Exception) {
            Log.w(TAG, "Failed to write explicit stop marker", e)
        }
    }

    /**
     * Builds and validates outside startStopLock, then hands the profile to the running core. Only
     * after the core accepts it is the config stored as pending and persisted, so a rejected
     * profile leaves restarts on the previous config.
     */
    fun applyRoutingModeProfile(
        publicConfig: String,
        routingMode: String,
    ): Boolean {
        return try {
            val mode = normalizeRoutingMode(routingMode)
            if (publicConfig.isBlank()) {
                Log.w(TAG, "setRoutingMode rejected: empty config")
                return false
            }

            val dataDir = File(filesDir, "nanocore")
            dataDir.mkdirs()
            extractSRSFiles(publicConfig, dataDir.absolutePath)
            val patchedConfig =
                buildNanoCoreConfig(
                    configJson = publicConfig,
                    dataDir = dataDir.absolutePath,
                    routingMode = mode,
                )
                    ?: run {
                Log.w(TAG, "setRoutingMode rejected: failed to build NanoCore config")
                return false
            }
            val ok = NanoCore.setRoutingProfile(patchedConfig.toString())
            if (ok) {
                synchronized(startStopLock) {
                    pendingConfig = publicConfig
                    pendingRoutingMode = mode
                    lastRoutingMode = mode
                    persistConfig(publicConfig, mode)
                }
            } else {
                Log.w(TAG, "setRoutingMode rejected by NanoCore mode=$mode")
            }
            ok
        } catch (e: Exception) {
            Log.e(TAG, "setRoutingMode failed", e)
            false
        }
    }

    /**
     * Keeps the current routing mode, taken from the running session or else from the pending
     * mode, and changes only the node. On acceptance it also updates the node type shown in
     * lifecycle context.
     */
    fun applySwitchNodeProfile(publicConfig: String): Boolean {
        return try {
            if (publicConfig.isBlank()) {
                Log.w(TAG, "switchNode rejected: empty config")
                return false
            }
            val mode = normalizeRoutingMode(
                lastRoutingMode.ifBlank { pendingRoutingMode },
            )

            val dataDir = File(filesDir, "nanocore")
            dataDir.mkdirs()
            extractSRSFiles(publicConfig, dataDir.absolutePath)
            val patchedConfig =
                buildNanoCoreConfig(
                    configJson = publicConfig,
                    dataDir = dataDir.absolutePath,
                    routingMode = mode,
                )
                    ?: run {
                Log.w(TAG, "switchNode rejected: failed to build NanoCore config")
                return false
            }
            val ok = NanoCore.switchNode(patchedConfig.toString())
            if (ok) {
                val detectedType = detectPrimaryNodeType(publicConfig)
                synchronized(startStopLock) {
                    pendingConfig = publicConfig
                    pendingRoutingMode = mode
                    lastRoutingMode = mode
                    lastNodeType = detectedType
                    persistConfig(publicConfig, mode)
                }
            } else {
                Log.w(TAG, "switchNode rejected by NanoCore mode=$mode")
            }
            ok
        } catch (e: Exception) {
            Log.e(TAG, "switchNode failed", e)
            false
        }
    }

    // ── Compass: MRS 规则集提取 ─────────────────

    private fun extractSRSFiles(configJson: String, dataDir: String) {
        try {
            val geositeRouting = parseConfigNodes(configJson).firstNotNullOfOrNull { outbound ->
                outbound.optJSONObject("routing")?.takeIf { it.has("geosite_srs") }
            }
            if (geositeRouting != null) {
                for ((key, filename) in mapOf("geosite_srs" to "geosite-cn.mrs", "geoip_srs" to "geoip-cn.mrs")) {
                    val base64Data = geositeRouting.optString(key, "")
                    if (base64Data.isNotEmpty()) {
                        val data = Base64.decode(base64Data, Base64.DEFAULT)
                        File(dataDir, filename).outputStream().use { it.write(data) }
                    }
                }
            }
            // 缺失的规则集从 assets 复制
            for (filename in listOf("geosite-cn.mrs", "geoip-cn.mrs")) {
                val outFile = File(dataDir, filename)
                if (outFile.exists()) continue
                try {
                    assets.open(filename).use { input ->
                        outFile.outputStream().use { output -> input.copyTo(output) }
                    }
                } catch (_: Exception) {
                    Log.w(TAG, "Compass: $filename not in assets")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Compass: MRS 提取失败", e)
        }
    }

    // ═════════════════════════════════════════════════════════════
    // NanoCore 配置构建
    // ═════════════════════════════════════════════════════════════

    private fun buildNanoCoreConfig(configJson: String, dataDir: String, routingMode: String): JSONObject? {
        try {
            val nodes = parseConfigNodes(configJson)
            if (nodes.isEmpty()) return null

            val outbound = nodes.firstOrNull {
                it.optString("type", "").lowercase() in
                    setOf("anytls", "aero_v2", "aero", "morph")
            } ?: nodes.first()

            val type = outbound.optString("type", "aero").lowercase()
            val server = outbound.optString("server", "")
            // Example: a "morph" node with no port fields gets 443. "anytls" and "aero_v2" get
            // 9443. Any other type, including unknown ones, gets 20443.
            val defaultPort = when (type) {
                "anytls" -> 9443
                "aero_v2" -> 9443
                "morph" -> 443
                else -> 20443
            }
            // server_port wins over port, which wins over the type default. A negative or zero
            // value rejects the node below.
            val port = outbound.optInt("server_port", outbound.optInt("port", defaultPort))
            if (server.isBlank() || port <= 0) return null

            val config = JSONObject()
            config.put("type", type)
            config.put("server", server)
            config.put("server_port", port)

            when (type) {
                "aero_v2" -> {
                    // Each field tries its prefixed key, then a shorter alias. Example: the
                    // carrier SNI comes from aero_v2_carrier_sni, then carrier_sni, then sni, then
                    // server, and is empty if all are missing.
                    config.put("aero_v2_edge_psk", outbound.optString(
                        "aero_v2_edge_psk", outbound.optString(
                            "edge_psk", outbound.optString("psk", ""))))
                    config.put("aero_v2_aead_key", outbound.optString(
                        "aero_v2_aead_key", outbound.optString("aead_key", "")))
                    config.put("aero_v2_transport", outbound.optString(
                        "aero_v2_transport", outbound.optString("transport", "native")))
                    config.put("aero_v2_carrier_sni", outbound.optString(
                        "aero_v2_carrier_sni", outbound.optString(
                            "carrier_sni", outbound.optString("sni", outbound.optString("server", "")))))
                    config.put("aero_v2_ws_path", outbound.optString(
                        "aero_v2_ws_path", outbound.optString("ws_path", "/api/sync")))
                    config.put("aero_v2_carrier_insecure_skip_verify", outbound.optBoolean(
                        "aero_v2_carrier_insecure_skip_verify", false))
                    config.put("password", outbound.optString("password", ""))
                    config.put("node_id", outbound.optInt("node_id", 0))
                    config.put("udp_port", outbound.optInt("udp_port", 23478))
                }
                "anytls" -> {
                    val sni = outbound.optString("sni", "")
                    // A blank SNI falls back to the server host for this type and for morph. Only
                    // the default branch rejects a node with no SNI.
                    config.put("sni", if (sni.isNotBlank()) sni else server)
                    config.put("password", outbound.optString("password", ""))
                    config.put("anytls_pool_size", outbound.optInt("pool_size", 4))
                    config.put("node_id", outbound.optInt("node_id", 0))
                }
                "morph" -> {
                    val sni = outbound.optString("sni", "")
                    config.put("sni", if (sni.isNotBlank()) sni else server)
                    config.put("morph_static_pub", outbound.optString(
                        "morph_static_pub", outbound.optString("static_pub", "")))
                    config.put("morph_api_path", outbound.optString(
                        "morph_api_path", outbound.optString("api_path", "/api/v3/sync")))
                    config.put("auth_id", outbound.optInt("auth_id", 0))
                    config.put("node_id", outbound.optInt("node_id", 0))
                }
                else -> {
                    config.put("psk", outbound.optString("psk", ""))
                    config.put("aead_key", outbound.optString("aead_key", ""))
                    config.put("auth_id", outbound.optInt("auth_id", 0))
                    config.put("node_id", outbound.optInt("node_id", 0))
                    val sni = outbound.optString("sni", "")
                    if (sni.isNotBlank()) {
                        config.put("sni", sni)
                    } else {
                        Log.w(TAG, "Node has no SNI configured, skipping node")
                        return null
                    }
                    config.put("udp_port", outbound.optInt("udp_port", 23478))
                }
            }

            val geositeFile = File(dataDir, "geosite-cn.mrs")
            val geoipFile = File(dataDir, "geoip-cn.mrs")
            val fakeIpStateFile = File(dataDir, "fakeip-state.json")

            config.put("fakeip_state_path", fakeIpStateFile.absolutePath)

            // Only rule mode needs both rule files and carries domestic DNS and subscription
            // rules. Global mode sends none of them.
            val isRuleMode = normalizeRoutingMode(routingMode) == "rule"
            config.put("routing_mode", if (isRuleMode) "rule" else "global")
            val routingObj = outbound.optJSONObject("routing")
            if (isRuleMode) {
                if (!geositeFile.exists() || !geoipFile.exists()) {
                    Log.w(TAG, "Compass→NanoCore: rule mode rejected, MRS files unavailable")
                    return null
                }
                config.put("geosite_srs_path", geositeFile.absolutePath)
                config.put("geoip_srs_path", geoipFile.absolutePath)
                val domesticDns = routingObj?.optString("domestic_dns", "223.5.5.5:53")
                    ?: "223.5.5.5:53"
                config.put("domestic_dns", domesticDns)

                // Subscription rules are attached only when the routing object has a non-empty
                // rules array.
                val subRules = routingObj?.optJSONArray("rules")
                if (subRules != null && subRules.length() > 0) {
                    config.put("subscription_rules", subRules)
                }
            }

            // The fallback list is omitted when no non-VPN IPv4 DNS server is found.
            val systemDns = collectSystemDns()
            if (systemDns.isNotEmpty()) {
                val arr = JSONArray()
                for (addr in systemDns) arr.put(addr)
                config.put("system_dns_fallback", arr)
            }

            return config
        } catch (e: Exception) {
            Log.e(TAG, "Build NanoCore config failed", e)
            return null
        }
    }

    // 收集非 VPN 网络的 IPv4 DNS 服务器，排除 fake-IP 段
    private fun collectSystemDns(): List<String> {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return emptyList()
            cm.allNetworks
                .filter { network ->
                    val caps = cm.getNetworkCapabilities(network)
                    caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                }
                .flatMap { network -> cm.getLinkProperties(network)?.dnsServers ?: emptyList() }
                .filter { it is Inet4Address }
                .mapNotNull { it.hostAddress }
                .filter { !it.startsWith("198.18.") && !it.startsWith("0.") }
                .map { "$it:53" }
                .distinct()
        } catch (e: Exception) {
            Log.w(TAG, "collectSystemDns failed: ${e.message}")
            emptyList()
        }
    }

    /**
     * Example: " Global " gives "global", while null, "" or "direct" give "rule".
     */
    private fun normalizeRoutingMode(routingMode: String?): String {
        return if (routingMode?.trim()?.lowercase() == "global") "global" else "rule"
    }

    /**
     * Accepts three shapes: an object with an outbounds array (returned even if empty), a single
     * outbound object with server or type, or a top-level array. Non-object array entries are
     * skipped. Blank or unparsable input gives an empty list.
     */
    private fun parseConfigNodes(configJson: String): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        if (configJson.trim().isEmpty()) return result
        try {
            val root = JSONObject(configJson.trim())
            val array = root.optJSONArray("outbounds")
            if (array != null) {
                for (i in 0 until array.length()) {
                    array.optJSONObject(i)?.let { result.add(it) }
                }
                return result
            }
            // Single outbound object (no wrapper)
            if (root.has("server") || root.has("type")) {
                result.add(root)
                return result
            }
        } catch (_: Exception) {}

        try {
            val array = JSONArray(configJson.trim())
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { result.add(it) }
            }
        } catch (_: Exception) {}
        return result
    }
}
