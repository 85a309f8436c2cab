/*
 * Exercises MainActivity through its Flutter channel under Robolectric: VPN start with consent and
 * the service's acknowledgement, stop, control reads, profile tasks, latency tests, native log
 * reads, APK install and version info, device id, and the process network binding. Most tests
 * launch a fresh activity, send calls through AppTestSupport's helpers and check the Answer's
 * value, error code or message. Tests that need the service's control call boundService() before
 * launching, so the activity's bind receives that binder. The shadow ApkSignatureVerifier and
 * RealSigningInfo let signInstalledPackage and the signers map decide which signature the
 * installed package and an archive report.
 */
package com.miriza.aero_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.provider.Settings;

import com.miriza.nanocore.NanoCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import shared.DefaultNetworkCallback;
import shared.SetRoutingModeTask;
import shared.SwitchNodeTask;

@Config(shadows = {ShadowApkSignatureVerifier.class, ShadowApkSignatureVerifier.RealSigningInfo.class})
public class MainActivityTest extends AppTestSupport {
    static final String RUNNING_CORE = "{\"type\":\"aero\",\"server\":\"node.example\",\"server_port\":20443,\"routing_mode\":\"global\",\"tun_fd\":3}";
    // Relative to the working directory; the version test expects it to be package
    // com.velochron.client, version 1.0.0, code 1, and the install test copies it.
    static final File RESOURCE_APK = new File("target/velochron-client-resources.apk");

    static MainActivity launch() {
        // setup() takes the activity through creation to resumed and visible, so its channel
        // handler exists before the first send.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String sha256(byte[] bytes) throws Exception {
        // Lowercase hex with two digits per byte, so a 32-byte digest gives 64 characters, the
        // form the app's hash answers are compared in.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    IntentForResult awaitConsent(MainActivity activity) {
        // The consent activity may only be started after the looper runs, so the looper is pumped
        // until it appears; getNext then consumes that entry.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void startAsksConsentThenAnswersWithTheServiceReason() throws Exception {
        MainActivity activity = launch();
        // The spaced, capitalised " Global " reaches the service as "global", so the mode is
        // trimmed and lowercased.
        Answer answer = send(activity, "start", "config", NODE, "routingMode", " Global ");
        IntentForResult consent = awaitConsent(activity);
        assertEquals(MainActivity.VPN_REQUEST_CODE, consent.requestCode);
        // Robolectric doesn't create services from startService, so after consent the test reads
        // the start intent and runs it itself.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);

        Intent started = nextStartedService();
        assertEquals("global", started.getStringExtra("routing_mode"));
        assertEquals(NODE, read(new File(started.getStringExtra("config_path"))));
        // The service created from that intent fails its start, and the pending answer carries
        // START_FAILED with the service's own reason.
        Robolectric.buildService(AeroVpnService.class, started).create().startCommand(0, 1);
        until(() -> answer.done);
        assertEquals("START_FAILED", answer.code);
        assertEquals("Service unavailable", answer.message);
    }

    @Test
    public void startRejectsAnEmptyConfigAndADeniedConsent() throws Exception {
        MainActivity activity = launch();
        // A given configPath is used in place of config, and a missing file answers NO_CONFIG.
        assertEquals("NO_CONFIG", call(activity, "start", "configPath", "/missing.json", "config", NODE).code);
        File config = write(new File(activity.getCacheDir(), "config.json"), NODE);
        Answer answer = send(activity, "start", "configPath", config.getPath());
        shadowOf(activity).receiveResult(awaitConsent(activity).intent, Activity.RESULT_CANCELED, null);
        until(() -> answer.done);
        assertEquals("VPN_DENIED", answer.code);
        assertNull(nextStartedService());
    }

    @Test
    public void startTimesOutWhenTheServiceNeverAnswers() {
        // With a null prepare result no consent is needed, so start goes straight to the service;
        // nothing ever answers, so the call waits out START_ACK_TIMEOUT_MS and the status receiver
        // must be unregistered afterwards.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = launch();
        long before = System.currentTimeMillis();
        Answer answer = call(activity, "start", "config", NODE);
        assertEquals("START_TIMEOUT", answer.code);
        assertTrue(System.currentTimeMillis() - before >= MainActivity.START_ACK_TIMEOUT_MS);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver instanceof shared.StartStatusReceiver));
    }

    @Test
    public void pendingStartSurvivesSavedInstanceState() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Consent is still pending when state is saved, so the config and mode must land in the
        // bundle for a recreated activity to resume the start.
        send(controller.get(), "start", "config", NODE, "routingMode", "global");
        awaitConsent(controller.get());
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertEquals(NODE, saved.getString("pending_config"));
        assertEquals("global", saved.getString("pending_routing_mode"));
    }

    @Test
    public void stopAnswersWhetherTheServiceReportedItsStop() throws Exception {
        MainActivity activity = launch();
        // A config backup is written so the test can see stop delete it and leave the explicit
        // stop marker.
        write(nanocore(".vpn_config_backup"), NODE);
        // A created service is there to report the first stop, which answers true.
        Robolectric.buildService(AeroVpnService.class).create();
        assertEquals(true, call(activity, "stop").value);
        assertFalse(nanocore(".vpn_config_backup").exists());
        assertTrue(nanocore(".vpn_explicit_stop_marker").exists());
        // The service has stopped: nothing answers, and the wait is bounded.
        assertEquals(false, call(activity, "stop").value);
    }

    @Test
    public void controlReadsFallBackWhenNoServiceIsBound() {
        MainActivity activity = launch();
        // With nothing bound, each read answers an empty default rather than an error, and
        // clearLogs still answers true.
        assertEquals(false, call(activity, "isRunning").value);
        assertEquals("{}", call(activity, "getTraffic").value);
        assertEquals("{}", call(activity, "getStats").value);
        assertEquals("{}", call(activity, "status").value);
        assertEquals("[]", call(activity, "getLogs").value);
        assertEquals(true, call(activity, "clearLogs").value);
    }

    @Test
    public void controlReadsGoThroughTheBoundService() throws Exception {
        boundService();
        MainActivity activity = launch();
        // The core is started after launch straight through NanoCore, and the reads see its state
        // through the bound binder.
        NanoCore.startService(RUNNING_CORE, 50);
        assertEquals(true, call(activity, "isRunning").value);
        assertEquals("{\"up\":0,\"down\":0}", call(activity, "getTraffic").value);
        assertTrue(new JSONObject((String) call(activity, "getStats").value).has("dialErr"));
        JSONObject status = new JSONObject((String) call(activity, "status").value);
        assertEquals("aero@node.example:20443", status.getString("node"));
        // maxLines 1 caps the returned array at one entry.
        assertEquals(1, new JSONArray((String) call(activity, "getLogs", "maxLines", 1).value).length());
        call(activity, "clearLogs");
        assertEquals("[]", call(activity, "getLogs").value);
    }

    @Test
    public void integrityCheckGuardsProfileChangesEvenWithASignature() throws Exception {
        MainActivity activity = launch();
        // With no signing info on the installed package the answer is an empty string, not an
        // error.
        assertEquals("", call(activity, "getAppSignatureSha256").value);
        byte[] certificate = {1, 2, 3, 4};
        signInstalledPackage(new Signature(certificate));
        assertEquals(sha256(certificate), call(activity, "getAppSignatureSha256").value);
        // No service is bound here, and both profile calls fail with SERVICE_UNAVAILABLE even
        // though a signature is now present.
        assertEquals("SERVICE_UNAVAILABLE", call(activity, "switchNode", "config", NODE).code);
        assertEquals("SERVICE_UNAVAILABLE", call(activity, "setRoutingMode", "config", NODE, "mode", "global").code);
    }

    @Test
    public void profileTasksAnswerThroughTheBoundControl() {
        MainActivity unbound = launch();
        Answer answer = new Answer();
        // The task is launched directly as a coroutine on Dispatchers.IO, outside the channel;
        // with no bind it fails with this message.
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SwitchNodeTask(unbound, NODE, answer, null));
        until(() -> answer.done);
        assertEquals("VPN service not bound", answer.message);

        // The binder is registered before this second activity is launched, so only this activity
        // receives it.
        boundService();
        MainActivity activity = launch();
        NanoCore.startService(RUNNING_CORE, 50);
        Answer switched = new Answer();
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SwitchNodeTask(activity, NODE, switched, null));
        Answer rejected = new Answer();
        // This config lacks RUNNING_CORE's server_port, routing_mode and tun_fd, and the routing
        // change is rejected with SET_ROUTING_MODE_FAILED.
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SetRoutingModeTask(activity, "{\"type\":\"aero\",\"server\":\"node.example\"}", "global", rejected, null));
        until(() -> switched.done && rejected.done);
        assertEquals(true, switched.value);
        assertEquals("SET_ROUTING_MODE_FAILED", rejected.code);
    }

    @Test
    public void urlTestsAndNodeLatencyTimeTcpConnects() throws Exception {
        MainActivity activity = launch();
        int closed;
        // A port is bound and released at once, so a connect to it is refused and that node's
        // delay is -1.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = gone.getLocalPort();
        }
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            int open = server.getLocalPort();
            // The first node names its port with "port", the second with "server_port".
            String nodes = "[{\"server\":\"127.0.0.1\",\"port\":" + open + "},{\"server\":\"127.0.0.1\",\"server_port\":" + closed + "}]";
            JSONArray results = new JSONArray((String) call(activity, "urlTest", "nodes", nodes).value);
            assertTrue(results.getJSONObject(0).getLong("delay") >= 0);
            assertEquals(-1, results.getJSONObject(1).getLong("delay"));

            // The streamed variant returns a request id; each poll gives a batch of results and a
            // done flag, and the loop gathers batches until done, two results in all.
            String requestId = (String) call(activity, "urlTestStreamStart", "nodes", nodes).value;
            JSONArray streamed = new JSONArray();
            JSONObject poll;
            do {
                poll = new JSONObject((String) call(activity, "urlTestStreamPoll", "requestId", requestId).value);
                JSONArray batch = poll.getJSONArray("results");
                for (int i = 0; i < batch.length(); i++) {
                    streamed.put(batch.get(i));
                }
            } while (!poll.getBoolean("done"));
            assertEquals(2, streamed.length());
            // After done has been seen, the request is gone and another poll fails with
            // URL_TEST_FAILED.
            assertEquals("URL_TEST_FAILED", call(activity, "urlTestStreamPoll", "requestId", requestId).code);

            // nodeLatency answers an Integer: the connect time, or -1 when the connect fails.
            assertTrue((Integer) call(activity, "nodeLatency", "server", "127.0.0.1", "port", open).value >= 0);
            assertEquals(-1, call(activity, "nodeLatency", "server", "127.0.0.1", "port", closed).value);
        }
    }

    @Test
    public void nativeEventsAreConsumedAndTheLogIsReadFromAnOffset() throws Exception {
        MainActivity activity = launch();
        // Empty when no abnormal-stop log exists; a read deletes the file, so each event is
        // returned once.
        assertEquals("", call(activity, "consumeNativeEvents").value);
        write(nanocore("native_abnormal_stop.log"), "1|stop_error: x\n");
        assertEquals("1|stop_error: x\n", call(activity, "consumeNativeEvents").value);
        assertFalse(nanocore("native_abnormal_stop.log").exists());

        assertEquals("(no native log file)", ((Map<?, ?>) call(activity, "readNativeLog").value).get("text"));
        write(nanocore("native_diagnostics.log"), "abcdef");
        // Offset 2 of "abcdef" returns "cdef" and the new offset 6, the file's length, for the
        // next read.
        Map<?, ?> tail = (Map<?, ?>) call(activity, "readNativeLog", "offset", 2).value;
        assertEquals("cdef", tail.get("text"));
        assertEquals(6, tail.get("offset"));
        // An offset past the end (7 > 6) starts over from the beginning of the file.
        assertEquals("abcdef", ((Map<?, ?>) call(activity, "readNativeLog", "offset", 7).value).get("text"));
        // With no offset, a 65,537-character file returns only its last 65,536 characters,
        // dropping the leading x.
        write(nanocore("native_diagnostics.log"), "x" + "y".repeat(65_536));
        assertEquals("y".repeat(65_536), ((Map<?, ?>) call(activity, "readNativeLog").value).get("text"));
    }

    @Test
    public void installApkChecksHashPackageAndSignatureBeforeTheInstaller() throws Exception {
        MainActivity activity = launch();
        File apk = new File(activity.getCacheDir(), "updates/update.apk");
        apk.getParentFile().mkdirs();
        Files.copy(RESOURCE_APK.toPath(), apk.toPath());
        String hash = sha256(Files.readAllBytes(apk.toPath()));
        // Each failing call trips one check: hash format, hash value, package name, installed
        // signature present, then signature match; expectedSha256 is optional, as the later calls
        // that omit it show.
        assertEquals("Invalid expected APK hash", call(activity, "installApk", "path", apk.getPath(), "expectedSha256", "xyz").message);
        assertEquals("APK hash mismatch", call(activity, "installApk", "path", apk.getPath(), "expectedSha256", "0".repeat(64)).message);
        // The framework's resource APK serves as an archive of another package, android.
        assertEquals("APK package mismatch: android", call(activity, "installApk", "path",
                "/usr/share/android-framework-res/framework-res.apk").message);
        // The installed package has no signing info yet, so this fails before any comparison.
        assertEquals("Installed signature unavailable", call(activity, "installApk", "path", apk.getPath()).message);

        signInstalledPackage(new Signature(new byte[] {1}));
        // The archive's signer comes from the shadow's map, keyed by absolute path; byte 2 differs
        // from the installed byte 1.
        ShadowApkSignatureVerifier.signers.put(apk.getAbsolutePath(), new Signature(new byte[] {2}));
        assertEquals("APK signature mismatch", call(activity, "installApk", "path", apk.getPath(), "expectedSha256", hash).message);
        ShadowApkSignatureVerifier.signers.put(apk.getAbsolutePath(), new Signature(new byte[] {1}));
        // The hash in upper case still matches, so the comparison ignores case; on success the
        // installer is started.
        assertEquals(true, call(activity, "installApk", "path", apk.getPath(), "expectedSha256", hash.toUpperCase()).value);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The uri's first segment "cache" is the provider root that maps the cache folder, and
        // updates/update.apk is the path below it.
        assertEquals("content://com.velochron.client.fileprovider/cache/updates/update.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void versionInfoOfAnArchiveAndOfTheInstalledPackage() throws Exception {
        MainActivity activity = launch();
        Map<?, ?> archive = (Map<?, ?>) call(activity, "getApkVersionInfo", "path", RESOURCE_APK.getAbsolutePath()).value;
        assertEquals("com.velochron.client", archive.get("packageName"));
        assertEquals("1.0.0", archive.get("versionName"));
        // versionCode comes back as a Long, not an Integer.
        assertEquals(1L, archive.get("versionCode"));
        File notApk = write(new File(activity.getCacheDir(), "not.apk"), "text");
        // A file that isn't an archive gives this message, while a missing file gives the
        // APK_INFO_FAILED code.
        assertEquals("APK package info not found: " + notApk.getPath(), call(activity, "getApkVersionInfo", "path", notApk.getPath()).message);
        assertEquals("APK_INFO_FAILED", call(activity, "getApkVersionInfo", "path", "/missing.apk").code);
        assertEquals("com.velochron.client", ((Map<?, ?>) call(activity, "getPackageVersionInfo").value).get("packageName"));
    }

    @Test
    public void deviceIdHashesTheAndroidIdAndRejectsSharedOrMissingOnes() throws Exception {
        MainActivity activity = launch();
        // With no android_id set, the answer is NO_DEVICE_ID.
        assertEquals("NO_DEVICE_ID", call(activity, "getDeviceId").code);
        for (String rejected : new String[] {" ", "9774d56d682e549c"}) {
            Settings.Secure.putString(activity.getContentResolver(), "android_id", rejected);
            assertEquals("Invalid ANDROID_ID", call(activity, "getDeviceId").message);
        }
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "a1b2");
        // The hashed text is android:<package>:<id>, so "a1b2" gives the SHA-256 of
        // "android:com.velochron.client:a1b2" in lowercase hex.
        assertEquals(sha256("android:com.velochron.client:a1b2".getBytes()), call(activity, "getDeviceId").value);
    }

    @Test
    public void cacheDirAndUnknownMethods() {
        MainActivity activity = launch();
        assertEquals(activity.getCacheDir().getAbsolutePath(), call(activity, "getCacheDir").value);
        // Unknown methods answer notImplemented rather than an error.
        assertTrue(call(activity, "noSuchMethod").notImplemented);
    }

    @Test
    public void activityBindsItsProcessToThePhysicalNetworkUntilDestroyed() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network cell = cm.getAllNetworks()[0];
        Network wifi = cm.getAllNetworks()[1];
        shadowOf(cm).setNetworkCapabilities(wifi, internet(NetworkCapabilities.TRANSPORT_WIFI));
        // On launch the process is bound to the network that has internet capability, wifi here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(wifi, cm.getBoundNetworkForProcess());

        // Wifi loses its capabilities and cell gains internet; the loss then goes to every
        // registered callback, each of which must be the app's DefaultNetworkCallback, and the
        // binding moves to cell.
        shadowOf(cm).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance());
        shadowOf(cm).setNetworkCapabilities(cell, internet(NetworkCapabilities.TRANSPORT_CELLULAR));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            assertTrue(callback instanceof DefaultNetworkCallback);
            callback.onLost(wifi);
        }
        assertEquals(cell, cm.getBoundNetworkForProcess());

        // Destroying the activity clears the binding and unregisters its callback.
        controller.destroy();
        assertNull(cm.getBoundNetworkForProcess());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    static NetworkCapabilities internet(int transport) {
        // Capabilities with the given transport plus internet, the form these tests give a usable
        // network.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        return caps;
    }

    void signInstalledPackage(Signature signature) {
        // Writes signing info straight into Robolectric's package info, so the app reads this
        // signature as its installed one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                new SigningInfo(ShadowApkSignatureVerifier.signedBy(signature));
    }
}
