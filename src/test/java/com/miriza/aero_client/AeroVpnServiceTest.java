/*
 * Robolectric tests of AeroVpnService that use AppTestSupport's helpers. Start, restart, revoke
 * and stop paths are driven through service controllers. They are checked by the ACTION_STOPPED
 * broadcast, the files nanocore names and the diagnostic logs. Runs that need the integrity check
 * to pass begin beyond it: private fields and methods are reached by reflection, or NanoCore is
 * started directly. Network tests change the shadowed capabilities and link properties of the
 * second network ConnectivityManager lists.
 */
package com.miriza.aero_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import aero.DefaultNetworkCallback;

import com.miriza.nanocore.NanoCore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import shared.VpnControl;

public class AeroVpnServiceTest extends AppTestSupport {

    /**
     * A null intent reaches onStartCommand like a restart that carries no extras.
     */
    ServiceController<AeroVpnService> start(Intent intent) {
        return Robolectric.buildService(AeroVpnService.class, intent).create().startCommand(0, 1);
    }

    Intent awaitStopped(ServiceController<AeroVpnService> service) {
        // Polls until the service has called stopSelf; the broadcast returned is null when the
        // service stopped without sending ACTION_STOPPED.
        until(() -> shadowOf(service.get()).isStoppedBySelf());
        return lastBroadcast(AeroVpnService.ACTION_STOPPED);
    }

    int alarms() {
        // Counts the alarms still scheduled on the shadowed AlarmManager.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }

    @Test
    public void startIntentPersistsItsConfigAndStopsBehindTheIntegrityCheck() throws Exception {
        // The service is expected to consume this start file, delete it and keep its text as the
        // config backup.
        File config = write(new File(app.getFilesDir(), "vpn_start_config_1.json"), NODE);
        ServiceController<AeroVpnService> service = start(new Intent(app, AeroVpnService.class)
                .putExtra(AeroVpnService.EXTRA_CONFIG_PATH, config.getPath())
                .putExtra(AeroVpnService.EXTRA_ROUTING_MODE, "global"));
        // The integrity check cannot pass here, so the start ends with this error, after the
        // config and routing mode are saved.
        assertEquals("Service unavailable", awaitStopped(service).getStringExtra(AeroVpnService.EXTRA_ERROR));
        assertFalse(config.exists());
        assertEquals(NODE, read(nanocore(".vpn_config_backup")));
        assertEquals("global", read(nanocore(".vpn_routing_mode")));
        // pendingBytes is the length of the config text, NODE.length() here.
        assertTrue(read(nanocore("native_diagnostics.log")).contains("lifecycle_start seq=1 reason=service_start pendingBytes=" + NODE.length()));
        assertTrue(read(nanocore("native_abnormal_stop.log")).contains("|stop_error: Service unavailable | seq=1"));
    }

    @Test
    public void restartWithoutExtrasRecoversThePersistedConfigUnlessRecentlyStopped() throws Exception {
        // With no backup and no stop marker, the restart stops with an error broadcast.
        assertEquals("Missing persisted config", awaitStopped(start(null)).getStringExtra(AeroVpnService.EXTRA_ERROR));

        // A marker 31 minutes old does not count as a recent stop, so the outcome is the same
        // error.
        write(nanocore(".vpn_explicit_stop_marker"), String.valueOf(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(31)));
        // Cleared so lastBroadcast sees only the next start's broadcast.
        shadowOf(app).clearBroadcastIntents();
        assertEquals("Missing persisted config", awaitStopped(start(null)).getStringExtra(AeroVpnService.EXTRA_ERROR));

        write(nanocore(".vpn_explicit_stop_marker"), String.valueOf(System.currentTimeMillis()));
        shadowOf(app).clearBroadcastIntents();
        // A fresh marker makes the service stop silently, without any ACTION_STOPPED broadcast,
        // and log the reason.
        assertNull(awaitStopped(start(null)));
        assertTrue(read(nanocore("native_diagnostics.log")).contains("reason=missing_config_after_explicit_stop"));

        // Once a backup exists, the fresh marker written above no longer prevents the start, which
        // goes on to the integrity check.
        write(nanocore(".vpn_config_backup"), NODE);
        assertEquals("Service unavailable", awaitStopped(start(null)).getStringExtra(AeroVpnService.EXTRA_ERROR));
        assertTrue(read(nanocore("native_diagnostics.log")).contains("reason=service_start pendingBytes=" + NODE.length()));
    }

    @Test
    public void notificationStopActionIsAnExplicitStop() throws Exception {
        write(nanocore(".vpn_config_backup"), NODE);
        // No start command is sent: create alone puts up the foreground notification whose first
        // action is the stop.
        ServiceController<AeroVpnService> service = Robolectric.buildService(AeroVpnService.class).create();
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        // Sending the PendingIntent queues its delivery on the main looper; idling runs it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = lastBroadcast(AeroVpnService.ACTION_STOPPED);
        // An explicit stop reports no error, unlike the failed starts in the other tests.
        assertFalse(stopped.hasExtra(AeroVpnService.EXTRA_ERROR));
        assertFalse(nanocore(".vpn_config_backup").exists());
        long marker = Long.parseLong(read(nanocore(".vpn_explicit_stop_marker")));
        // The marker holds the stop time in epoch milliseconds, so it must lie within 60 s of now.
        assertTrue(System.currentTimeMillis() - marker < 60_000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void revokeSchedulesRestartsAndReconnectsFromThePersistedConfig() throws Exception {
        write(nanocore(".vpn_config_backup"), NODE);
        AeroVpnService service = Robolectric.buildService(AeroVpnService.class).create().get();
        // onRevoke schedules three alarms and records the event, yet broadcasts nothing at once.
        service.onRevoke();
        assertEquals(3, alarms());
        assertTrue(read(nanocore("native_abnormal_stop.log")).contains("android_onRevoke"));
        assertNull(lastBroadcast(AeroVpnService.ACTION_STOPPED));
        // After two seconds of main-looper time, a reconnect from the backup runs, logs
        // reason=auto_reconnect and ends in ACTION_STOPPED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        until(() -> lastBroadcast(AeroVpnService.ACTION_STOPPED) != null);
        assertTrue(read(nanocore("native_diagnostics.log")).contains("reason=auto_reconnect"));
    }

    @Test
    public void startRequestGoesAheadWhileAnotherStartWaitsForAVpnToGo() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The network is given capabilities with only the VPN transport, so a wait for the VPN to
        // go keeps waiting.
        Network wifi = cm.getAllNetworks()[1];
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(wifi, vpn);
        ServiceController<AeroVpnService> service = Robolectric.buildService(AeroVpnService.class).create();
        // doStart waits for the VPN's release under its lock, behind the integrity check; the test
        // begins there.
        Field lockField = AeroVpnService.class.getDeclaredField("startStopLock");
        lockField.setAccessible(true);
        // The thread holds the same startStopLock that doStart waits under.
        Object lock = lockField.get(service.get());
        Method release = AeroVpnService.class.getDeclaredMethod("waitForVpnNetworkRelease", String.class);
        release.setAccessible(true);
        CountDownLatch waiting = new CountDownLatch(1);
        Thread starting = new Thread(() -> {
            synchronized (lock) {
                // Counted down inside the lock, so the main thread goes on only once the lock is
                // held.
                waiting.countDown();
                try {
                    release.invoke(service.get(), "service_start");
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        });
        starting.start();
        waiting.await();
        // Ends the wait after 5 s, should the start request below be held behind it.
        Thread vpnGoes = new Thread(() -> {
            try {
                Thread.sleep(5_000);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(cm).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance());
        });
        vpnGoes.start();
        long before = System.nanoTime();
        service.startCommand(0, 2);
        // The bound of two seconds lies below the five after which the VPN goes, so a start held
        // behind the lock finishes but fails here.
        assertTrue(System.nanoTime() - before < TimeUnit.SECONDS.toNanos(2));
        vpnGoes.interrupt();
        // Dropping the VPN transport ends the waiting thread's wait; join then waits for it to
        // finish logging the release.
        shadowOf(cm).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance());
        starting.join();
        assertTrue(read(nanocore("native_diagnostics.log")).contains("vpn_network_released reason=service_start"));
    }

    @Test
    public void taskRemovalAndDestroyScheduleRestartsOnlyWithALiveTunnel() throws Exception {
        ServiceController<AeroVpnService> idle = Robolectric.buildService(AeroVpnService.class).create();
        // Without a tunnel, removing the task and destroying the service schedule no alarms.
        idle.get().onTaskRemoved(null);
        idle.destroy();
        assertEquals(0, alarms());

        // A live tunnel lies behind the integrity check and establish(); the test begins there.
        ServiceController<AeroVpnService> live = Robolectric.buildService(AeroVpnService.class).create();
        Field tunFd = AeroVpnService.class.getDeclaredField("tunFd");
        tunFd.setAccessible(true);
        // With tunFd set to an open descriptor, onTaskRemoved schedules the three restart alarms.
        tunFd.set(live.get(), ParcelFileDescriptor.open(write(new File(app.getCacheDir(), "tun"), ""), ParcelFileDescriptor.MODE_READ_ONLY));
        live.get().onTaskRemoved(null);
        assertEquals(3, alarms());
        // Destroy logs its event next to the task removal in the abnormal stop log.
        live.destroy();
        String events = read(nanocore("native_abnormal_stop.log"));
        assertTrue(events.contains("android_onTaskRemoved") && events.contains("android_onDestroy"));
    }

    @Test
    public void networkChangesReachNanoCorePrimedAndThrottled() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network wifi = cm.getAllNetworks()[1];
        LinkProperties link = new LinkProperties();
        // Two DNS servers are set, but only the first reaches NanoCore, with port 53 added.
        link.setDnsServers(Arrays.asList(InetAddress.getByName("10.0.0.53"), InetAddress.getByName("198.18.0.2")));
        shadowOf(cm).setLinkProperties(wifi, link);
        // The callback drives this service directly, without being registered with
        // ConnectivityManager.
        DefaultNetworkCallback callback = new DefaultNetworkCallback(Robolectric.buildService(AeroVpnService.class).create().get());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));

        // The first event only primes: networkChanges stays 0 while the DNS list is set.
        callback.onAvailable(wifi);
        JSONObject status = new JSONObject(NanoCore.getStatus());
        assertEquals(0, status.getLong("networkChanges"));
        assertEquals("[\"10.0.0.53:53\"]", status.getJSONArray("systemDns").toString());
        callback.onLost(wifi);
        // A loss followed by a return at the same clock time counts as one change.
        callback.onAvailable(wifi);
        assertEquals(1, new JSONObject(NanoCore.getStatus()).getLong("networkChanges"));
        // Six seconds later a link-properties change counts again, giving 2.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        callback.onLinkPropertiesChanged(wifi, link);
        assertEquals(2, new JSONObject(NanoCore.getStatus()).getLong("networkChanges"));
        // split with limit -1 keeps trailing pieces, so occurrences equal pieces minus one: two
        // DNS log lines for four callbacks.
        assertEquals(2, NanoCore.getLogs(50).split("system dns", -1).length - 1);
    }

    @Test
    public void controlBinderAppliesProfilesOnlyToARunningCore() throws Exception {
        // With the CONTROL intent, onBind returns the binder that implements VpnControl.
        VpnControl control = (VpnControl) boundService().get().onBind(new Intent(CONTROL));
        // A running core lies behind the integrity check; the test begins there.
        NanoCore.startService(MainActivityTest.RUNNING_CORE, 50);
        assertTrue(control.isRunning());
        // Zero counters come out as this JSON.
        assertEquals("{\"up\":0,\"down\":0}", control.getTraffic());
        // A rule set that doesn't decode ends the extraction before the bundled ones are copied.
        assertFalse(control.switchNode("{\"type\":\"anytls\",\"server\":\"b.example\",\"routing\":{\"geosite_srs\":\"A\"}}"));
        assertFalse(nanocore("geoip-cn.mrs").exists());

        String nodes = "{\"outbounds\":[\"skip\",{\"type\":\"vless\",\"server\":\"first.example\"},{\"type\":\"ANYTLS\",\"server\":\"b.example\",\"port\":8443}]}";
        // The plain string and the vless entry are passed over; the ANYTLS entry is taken, with
        // its type lower-cased in the node name.
        assertTrue(control.switchNode(nodes));
        JSONObject status = new JSONObject(control.getStatus());
        assertEquals("anytls@b.example:8443", status.getString("node"));
        // No mode was set, so the status shows rule; the bundled rule sets are copied and the
        // whole text becomes the backup.
        assertEquals("rule", status.getString("mode"));
        assertTrue(nanocore("geosite-cn.mrs").exists() && nanocore("geoip-cn.mrs").exists());
        assertEquals(nodes, read(nanocore(".vpn_config_backup")));

        String ruleSets = "{\"type\":\"morph\",\"server\":\"m.example\",\"routing\":{\"geosite_srs\":\"AQID\",\"geoip_srs\":\"BAU=\"}}";
        // The mode is trimmed and lower-cased; the node gives no port, so 443 is used.
        assertTrue(control.setRoutingMode(ruleSets, " GLOBAL "));
        assertEquals("morph@m.example:443", new JSONObject(control.getStatus()).getString("node"));
        assertEquals("global", new JSONObject(control.getStatus()).getString("mode"));
        assertEquals("global", read(nanocore(".vpn_routing_mode")));
        // The geosite_srs value is written to geosite-cn.mrs as the bytes checked here.
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, java.nio.file.Files.readAllBytes(nanocore("geosite-cn.mrs").toPath())));

        // Rejected profiles leave the running node as it was.
        assertFalse(control.switchNode("{\"type\":\"aero\",\"server\":\"no-sni.example\"}"));
        assertFalse(control.setRoutingMode("{\"type\":\"anytls\",\"server\":\" \"}", "global"));
        assertEquals("morph@m.example:443", new JSONObject(control.getStatus()).getString("node"));
        NanoCore.stopService();
        // Once the core stops, even the profile accepted earlier is refused.
        assertFalse(control.switchNode(nodes));
    }

    @Test
    public void statsLoopRecordsDialErrorsAndTrafficLoopShowsRates() throws Exception {
        // A connect to port 0 on the loopback address fails, so dialErr already holds errors
        // before the loops start.
        NanoCore.urlTest("[{\"server\":\"127.0.0.1\",\"port\":0}]");
        long dialErrors = new JSONObject(NanoCore.getStats()).getLong("dialErr");
        AeroVpnService service = Robolectric.buildService(AeroVpnService.class).create().get();
        // Both loops start once NanoCore runs, behind the integrity check; the test begins there.
        for (String loop : new String[] {"startStatsLoop", "startNotificationTrafficLoop"}) {
            Method start = AeroVpnService.class.getDeclaredMethod(loop);
            start.setAccessible(true);
            // Both loop starters are private and are invoked directly on the created service.
            start.invoke(service);
        }
        until(() -> {
            Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
            // Notification id 1 shows zero rates once the traffic loop has run.
            return shown != null && "已连接  ↓0 B/s  ↑0 B/s".equals(shown.extras.getString(Notification.EXTRA_TEXT));
        });
        // The first stats sample reports every error so far as its delta, equal to the total.
        assertTrue(read(nanocore("native_diagnostics.log")).contains("dialErr_delta=" + dialErrors + " total=" + dialErrors));
        service.doStop(null, true, true);
    }

    @Test
    public void protectRetriesOnceAPhysicalNetworkIsUsableAndRecordsFailures() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities usable = ShadowNetworkCapabilities.newInstance();
        shadowOf(usable).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(usable).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The second network gets the internet and validated capabilities, giving protect a
        // physical network to retry on.
        shadowOf(cm).setNetworkCapabilities(cm.getAllNetworks()[1], usable);
        AeroVpnService service = Robolectric.buildService(AeroVpnService.class).create().get();
        // protect(42) still answers false after its one retry, and both the retry and the failure
        // are counted.
        assertFalse(service.protect(42));
        String diagnostics = read(nanocore("native_diagnostics.log"));
        assertTrue(diagnostics.contains("protect_retry_result fd=42 total=1 ok=false"));
        assertTrue(diagnostics.contains("protect_failed fd=42 total=1 fail=1"));
    }
}
