/*
 * Hosts the Flutter UI and serves one method channel, mostly by driving AeroVpnService, a VPN
 * service in this app. configureFlutterEngine installs CoreMethodCallHandler on the channel.
 * dispatchMethodCall, made public through handleMethodCall, routes each method name in one of two
 * ways: a direct reply built from vpnControl, package data or local files, or a coroutine task
 * that receives the reply object. Starting the VPN may pause for the system consent dialog; the
 * config, mode and reply wait in fields until onActivityResult. onCreate and onDestroy set up and
 * tear down the process-wide NetworkBinder state under its lock, and the service binding is
 * retried lazily.
 */
package com.miriza.aero_client;

import shared.CoreMethodCallHandler;
import shared.DefaultNetworkCallback;
import shared.GroupedRunnable;
import shared.HexByteTransform;
import shared.MainActivityCompanion;
import shared.NetworkBinder;
import shared.NodeLatencyTask;
import shared.SetRoutingModeTask;
import shared.StartAckTask;
import shared.StartStatusReceiver;
import shared.StartVpnTask;
import shared.StopReceiver;
import shared.StopVpnTask;
import shared.SwitchNodeTask;
import shared.UrlTestStreamPollTask;
import shared.UrlTestStreamStartTask;
import shared.UrlTestTask;
import shared.VpnControl;
import shared.VpnServiceConnection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;

public final class MainActivity extends FlutterActivity {
    /**
     * Bundle keys that carry a pending start across activity recreation; onCreate reads them back
     * and onSaveInstanceState writes them.
     */
    private static final String KEY_PENDING_CONFIG = "pending_config";
    private static final String KEY_PENDING_ROUTING_MODE = "pending_routing_mode";
    /**
     * Twenty seconds expressed in milliseconds.
     */
    public static final long START_ACK_TIMEOUT_MS = 20_000L;
    /**
     * Request code for the VPN consent activity; onActivityResult ignores any other code.
     */
    public static final int VPN_REQUEST_CODE = 1001;
    public static final MainActivityCompanion Companion = new MainActivityCompanion();
    /**
     * The Dart side must open a MethodChannel with this exact name, or its calls never reach this
     * activity.
     */
    private final String channelName = "com.velochron.client/core";
    /**
     * Set only from the return value of bindService and cleared in onDestroy; it stops
     * tryBindVpnControl from binding twice and tells onDestroy whether to unbind.
     */
    public boolean isBound;
    /**
     * Scope for work that must die with the activity; onDestroy cancels its job, which also
     * cancels StartAckTask.
     */
    private final CoroutineScope activityScope;
    /**
     * Reply held while the consent dialog is shown. It is not written to the saved Bundle, so it
     * does not survive recreation.
     */
    private MethodChannel.Result methodResult;
    private String pendingConfig;
    /**
     * Stays at "rule" unless a start request or a restored Bundle sets it.
     */
    private String pendingRoutingMode = "rule";
    /**
     * Read by the status-style calls and left null until something outside this file assigns it
     * after the bind connects; every reader null-checks it.
     */
    public VpnControl vpnControl;
    private final VpnServiceConnection vpnConnection;

    public MainActivity() {
        // A SupervisorJob keeps one failing child coroutine from cancelling its siblings. The main
        // immediate dispatcher runs work at once when already on the main thread instead of
        // re-posting it.
        CompletableJob job = SupervisorKt.SupervisorJob(null);
        this.activityScope = CoroutineScopeKt.CoroutineScope(job.plus(Dispatchers.getMain().getImmediate()));
        this.vpnConnection = new VpnServiceConnection(this);
    }

    /**
     * Each branch either replies on result at once or hands result to a task, so the branch never
     * replies twice itself. Tasks launch in fresh scopes on the default or IO dispatcher, not in
     * activityScope, so onDestroy does not cancel them.
     */
    private static final void dispatchMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) throws RemoteException {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "start":
                    // Config reading, consent and service launch go through StartVpnTask on the
                    // default dispatcher; startVpnFromMethodCall is the public step it can use.
                    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StartVpnTask(activity, result, activity, call, null));
                    return;
                case "stop":
                    // The receiver is registered before the stop broadcast is sent, so an
                    // ACTION_STOPPED that arrives quickly still counts the latch down. StopVpnTask
                    // then gets the latch, the receiver and the reply.
                    final CountDownLatch latch = new CountDownLatch(1);
                    final StopReceiver stopReceiver = new StopReceiver(latch, activity);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // The flagged overload exists from API 33; RECEIVER_NOT_EXPORTED keeps
                            // other apps from delivering to this receiver.
                            activity.registerReceiver(stopReceiver, new IntentFilter(AeroVpnService.ACTION_STOPPED), Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            activity.registerReceiver(stopReceiver, new IntentFilter(AeroVpnService.ACTION_STOPPED));
                        }
                    } catch (Exception unused) {
                    }
                    // A failed registration is swallowed above, so the stop broadcast is still
                    // sent even when no receiver will see the stopped event.
                    activity.stopVpn();
                    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StopVpnTask(latch, activity, stopReceiver, result, null));
                    return;
                case "isRunning":
                    // bindService connects asynchronously. A call that has only just requested the
                    // bind usually still finds vpnControl null and answers FALSE.
                    if (activity.vpnControl == null) {
                        activity.tryBindVpnControl();
                    }
                    VpnControl runningControl = activity.vpnControl;
                    result.success(runningControl != null ? Boolean.valueOf(runningControl.isRunning()) : Boolean.FALSE);
                    return;
                case "switchNode":
                    // When IntegrityGuard.quickCheck fails, the call is refused with
                    // SERVICE_UNAVAILABLE before any argument is read. setRoutingMode below uses
                    // the same gate.
                    if (!IntegrityGuard.quickCheck(activity)) {
                        Log.w("MainActivity", "integrity quickCheck failed on switchNode");
                        result.error("SERVICE_UNAVAILABLE", "\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528 (qc)", null);
                        return;
                    } else {
                        String switchConfigArg = call.argument("config");
                        // A missing config becomes "" and is still forwarded, unlike
                        // setRoutingMode, which rejects an empty config.
                        String switchConfig = switchConfigArg == null ? "" : switchConfigArg;
                        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SwitchNodeTask(activity, switchConfig, result, null));
                        return;
                    }
                case "setRoutingMode":
                    if (!IntegrityGuard.quickCheck(activity)) {
                        Log.w("MainActivity", "integrity quickCheck failed on setRoutingMode");
                        result.error("SERVICE_UNAVAILABLE", "\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528 (qc)", null);
                        return;
                    }
                    String routingConfig = call.argument("config");
                    if (routingConfig == null) {
                        routingConfig = "";
                    }
                    String routingMode = call.argument("mode");
                    if (routingMode == null) {
                        // The mode goes to the task as given; it does not pass through
                        // normalizeRoutingMode here.
                        routingMode = "rule";
                    }
                    if (routingConfig.length() == 0) {
                        result.error("NO_CONFIG", "\u914d\u7f6e\u4e3a\u7a7a", null);
                        return;
                    } else {
                        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SetRoutingModeTask(activity, routingConfig, routingMode, result, null));
                        return;
                    }
                case "getTraffic":
                    if (activity.vpnControl == null) {
                        activity.tryBindVpnControl();
                    }
                    VpnControl trafficControl = activity.vpnControl;
                    // Both a missing control and a null answer fall back to the empty JSON object
                    // "{}". getStats and status do the same.
                    String traffic = trafficControl != null ? trafficControl.getTraffic() : null;
                    if (traffic == null) {
                        traffic = "{}";
                    }
                    result.success(traffic);
                    return;
                case "getStats":
                    if (activity.vpnControl == null) {
                        activity.tryBindVpnControl();
                    }
                    VpnControl statsControl = activity.vpnControl;
                    String stats = statsControl != null ? statsControl.getStats() : null;
                    if (stats == null) {
                        stats = "{}";
                    }
                    result.success(stats);
                    return;
                case "urlTest":
                    String urlTestNodesArg = call.argument("nodes");
                    // Missing nodes default to the empty JSON array "[]"; urlTestStreamStart does
                    // the same.
                    String urlTestNodes = urlTestNodesArg == null ? "[]" : urlTestNodesArg;
                    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UrlTestTask(activity, urlTestNodes, result, null));
                    return;
                case "urlTestStreamStart":
                    String streamNodesArg = call.argument("nodes");
                    String streamNodes = streamNodesArg == null ? "[]" : streamNodesArg;
                    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UrlTestStreamStartTask(activity, streamNodes, result, null));
                    return;
                case "urlTestStreamPoll":
                    String requestIdArg = call.argument("requestId");
                    // A missing requestId is sent as "", so the poll task gets an empty id rather
                    // than null.
                    String requestId = requestIdArg == null ? "" : requestIdArg;
                    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UrlTestStreamPollTask(activity, requestId, result, null));
                    return;
                case "nodeLatency":
                    String serverArg = call.argument("server");
                    String server = serverArg == null ? "" : serverArg;
                    Integer port = call.argument("port");
                    // The constructor order is port, null, activity, result, server. A missing
                    // port becomes 0.
                    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new NodeLatencyTask(port != null ? port.intValue() : 0, null, activity, result, server));
                    return;
                case "status":
                    if (activity.vpnControl == null) {
                        activity.tryBindVpnControl();
                    }
                    VpnControl statusControl = activity.vpnControl;
                    String status = statusControl != null ? statusControl.getStatus() : null;
                    if (status == null) {
                        status = "{}";
                    }
                    result.success(status);
                    return;
                case "getLogs":
                    // Defaults to 50 lines. Unlike the status-style calls, this one does not try
                    // to bind, so with no control it answers "[]".
                    Integer maxLinesArg = call.argument("maxLines");
                    int maxLines = maxLinesArg != null ? maxLinesArg.intValue() : 50;
                    VpnControl logsControl = activity.vpnControl;
                    String logs = logsControl != null ? logsControl.getLogs(maxLines) : null;
                    if (logs == null) {
                        logs = "[]";
                    }
                    result.success(logs);
                    return;
                case "consumeNativeEvents":
                    result.success(activity.consumeNativeEvents());
                    return;
                case "clearLogs":
                    VpnControl clearControl = activity.vpnControl;
                    if (clearControl != null) {
                        clearControl.clearLogs();
                    }
                    // Replies TRUE even when no control is bound and nothing was cleared.
                    result.success(Boolean.TRUE);
                    return;
                case "installApk":
                    String apkPath = call.argument("path");
                    if (apkPath == null) {
                        apkPath = "";
                    }
                    String expectedShaArg = call.argument("expectedSha256");
                    String expectedSha256 = expectedShaArg == null ? "" : expectedShaArg;
                    try {
                        // Success only means the verification passed and the installer activity
                        // was started; any thrown message is returned as INSTALL_FAILED.
                        activity.installApk(apkPath, expectedSha256);
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception e) {
                        result.error("INSTALL_FAILED", e.getMessage(), null);
                        return;
                    }
                case "getApkVersionInfo":
                    String archivePath = call.argument("path");
                    if (archivePath == null) {
                        archivePath = "";
                    }
                    try {
                        // The existence check gives a clearer message than a null archive parse
                        // would; a file that exists but does not parse gives APK_INFO_FAILED.
                        File file = new File(archivePath);
                        if (!file.exists()) {
                            throw new RuntimeException("APK file not found: " + archivePath);
                        }
                        PackageInfo packageArchiveInfoCompat = activity.getPackageArchiveInfoCompat(archivePath, 0);
                        if (packageArchiveInfoCompat == null) {
                            throw new RuntimeException("APK package info not found: " + archivePath);
                        }
                        result.success(activity.packageInfoMap(packageArchiveInfoCompat));
                        return;
                    } catch (Exception e) {
                        result.error("APK_INFO_FAILED", e.getMessage(), null);
                        return;
                    }
                case "getPackageVersionInfo":
                    try {
                        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                        result.success(activity.packageInfoMap(packageInfo));
                        return;
                    } catch (Exception e) {
                        result.error("PACKAGE_INFO_FAILED", e.getMessage(), null);
                        return;
                    }
                case "getAppSignatureSha256":
                    // The value is whatever IntegrityGuard returns, passed through as is.
                    result.success(IntegrityGuard.actualSignatureHashFull(activity));
                    return;
                case "getDeviceId":
                    try {
                        // An ANDROID_ID that is rejected raises IllegalStateException, which is
                        // turned into NO_DEVICE_ID here.
                        result.success(activity.computeAeroDeviceFingerprint());
                        return;
                    } catch (Exception e) {
                        result.error("NO_DEVICE_ID", e.getMessage(), null);
                        return;
                    }
                case "getCacheDir":
                    result.success(activity.getCacheDir().getAbsolutePath());
                    return;
                case "readNativeLog":
                    Integer offsetArg = call.argument("offset");
                    // A missing offset becomes 0, which makes readNativeLog return the tail of the
                    // log.
                    result.success(activity.readNativeLog(offsetArg != null ? offsetArg.intValue() : 0));
                    return;
            }
        }
        // Reached for a null method name and for any name without a case.
        result.notImplemented();
    }

    /**
     * Public wrapper so code outside this class can reach the private dispatcher; it adds nothing.
     */
    public static void handleMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) throws RemoteException {
        dispatchMethodCall(activity, call, result);
    }

    private final List<String> installedSignatureHashes() {
        try {
            // Asks for signing certificates on API 28+ and legacy signatures before that. Any
            // failure yields an empty list, which verifyApkBeforeInstall turns into "Installed
            // signature unavailable".
            return signatureHashes(packageInfoCompat(getPackageName(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES));
        } catch (Exception e) {
            return CollectionsKt.emptyList();
        }
    }

    /**
     * Picks the PackageInfoFlags overload on API 33+ and the int overload below. Throws
     * NameNotFoundException for an unknown package instead of returning null.
     */
    private final PackageInfo packageInfoCompat(String packageName, int flags) throws PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags));
            Intrinsics.checkNotNull(packageInfo);
            return packageInfo;
        }
        PackageInfo packageInfo2 = getPackageManager().getPackageInfo(packageName, flags);
        Intrinsics.checkNotNull(packageInfo2);
        return packageInfo2;
    }

    private final String computeAeroDeviceFingerprint() throws IOException, NoSuchAlgorithmException {
        String string = Settings.Secure.getString(getContentResolver(), "android_id");
        // Reject a missing, blank or known shared ANDROID_ID value
        if (string != null && !StringsKt.isBlank(string) && !Intrinsics.areEqual(string, "9774d56d682e549c")) {
            // The package name is part of the hashed text, so the same ANDROID_ID gives different
            // values for different packages. Example: package p with id abc hashes
            // "android:p:abc".
            return sha256Hex("android:" + getPackageName() + ":" + string);
        }
        throw new IllegalStateException("Invalid ANDROID_ID");
    }

    /**
     * Returns null when the archive cannot be parsed, so every caller checks for null.
     */
    private final PackageInfo getPackageArchiveInfoCompat(String path, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return getPackageManager().getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(flags));
        }
        return getPackageManager().getPackageArchiveInfo(path, flags);
    }

    private final Map<String, Object> packageInfoMap(PackageInfo packageInfo) {
        // API 28+ reads the full long version code; older releases widen the int versionCode.
        long longVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        Pair<String, Object>[] pairs = new Pair[3];
        // The map has exactly three keys: packageName, versionName ("" when null) and versionCode
        // (a Long).
        pairs[0] = new Pair<>("packageName", packageInfo.packageName);
        String versionName = packageInfo.versionName;
        if (versionName == null) {
            versionName = "";
        }
        pairs[1] = new Pair<>("versionName", versionName);
        pairs[2] = new Pair<>("versionCode", Long.valueOf(longVersionCode));
        return MapsKt.mapOf(pairs);
    }

    private final List<String> archiveSignatureHashes(String path) throws IOException, NoSuchAlgorithmException {
        // Same flag choice as installedSignatureHashes, so both lists come from the same kind of
        // certificate data. An unparseable archive throws here instead of returning empty.
        PackageInfo packageArchiveInfoCompat = getPackageArchiveInfoCompat(path, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        if (packageArchiveInfoCompat != null) {
            return signatureHashes(packageArchiveInfoCompat);
        }
        throw new RuntimeException("APK package info not found");
    }

    private final List<String> signatureHashes(PackageInfo info) throws IOException, NoSuchAlgorithmException {
        // Starts empty, so a missing signer array on either path leaves nothing to hash.
        List<Signature> signatures = CollectionsKt.emptyList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = info.signingInfo;
            // A null signingInfo means no certificates were returned; the empty result fails
            // verification later.
            if (signingInfo == null) {
                return CollectionsKt.emptyList();
            }
            Signature[] apkContentsSigners = signingInfo.getApkContentsSigners();
            List<Signature> contentSigners = apkContentsSigners != null ? ArraysKt.asList(apkContentsSigners) : signatures;
            Signature[] signingCertificateHistory = signingInfo.getSigningCertificateHistory();
            if (signingCertificateHistory != null) {
                signatures = ArraysKt.asList(signingCertificateHistory);
            }
            // Current signers followed by the certificate rotation history
            signatures = CollectionsKt.plus(contentSigners, signatures);
        } else {
            Signature[] legacySignatures = info.signatures;
            if (legacySignatures != null) {
                signatures = ArraysKt.asList(legacySignatures);
            }
        }
        // One digest instance is reused; each digest(bytes) call resets it, so each signature is
        // hashed independently.
        MessageDigest instance = MessageDigest.getInstance("SHA-256");
        // Sizes the list to the signature count.
        ArrayList<String> hashes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(signatures, 10));
        Iterator<Signature> iterator = signatures.iterator();
        while (iterator.hasNext()) {
            byte[] digest = instance.digest(iterator.next().toByteArray());
            // Each SHA-256 digest becomes one string, with bytes joined by HexByteTransform and no
            // separator.
            hashes.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", new HexByteTransform(6)));
        }
        return hashes;
    }

    /**
     * Public access to the per-byte formatter below.
     */
    public static CharSequence signatureHashByte(byte value) {
        return signatureHashes$lambda$0$0(value);
    }

    private static final CharSequence signatureHashes$lambda$0$0(byte value) {
        // Formats one byte as two lowercase hex digits; a negative byte wraps into 0 to 255.
        // Example: -1 gives "ff" and 10 gives "0a".
        return String.format("%02x", value);
    }

    /**
     * The checks run in this order: the optional file hash, the package name, then at least one
     * signing-certificate hash shared with the installed app. Every failure throws
     * RuntimeException with a short reason.
     */
    private final void verifyApkBeforeInstall(File file, String expectedSha256) throws IOException, NoSuchAlgorithmException {
        // Trimmed and lowercased first. Example: " ABC…" with 64 hex digits passes the pattern as
        // "abc…", while an empty string skips the hash check entirely.
        String expected = StringsKt.trim(expectedSha256).toString().toLowerCase(Locale.ROOT);
        if (expected.length() > 0) {
            if (!Pattern.compile("^[a-f0-9]{64}$").matcher(expected).matches()) {
                throw new RuntimeException("Invalid expected APK hash");
            }
            String sha256FileHex = sha256FileHex(file);
            if (sha256FileHex == null || !sha256FileHex.equalsIgnoreCase(expected)) {
                throw new RuntimeException("APK hash mismatch");
            }
        }
        // Flags 0 are enough here because only the package name is read.
        PackageInfo packageArchiveInfoCompat = getPackageArchiveInfoCompat(file.getAbsolutePath(), 0);
        if (packageArchiveInfoCompat == null) {
            throw new RuntimeException("APK package info not found");
        }
        if (!Intrinsics.areEqual(packageArchiveInfoCompat.packageName, getPackageName())) {
            throw new RuntimeException("APK package mismatch: " + packageArchiveInfoCompat.packageName);
        }
        // Installed hashes go into a set, so the loop below is a set lookup per archive hash.
        Set<String> installedHashes = new LinkedHashSet<>();
        installedHashes.addAll(installedSignatureHashes());
        if (installedHashes.isEmpty()) {
            throw new RuntimeException("Installed signature unavailable");
        }
        List<String> archiveSignatureHashes = archiveSignatureHashes(file.getAbsolutePath());
        if (archiveSignatureHashes.isEmpty()) {
            // With no archive signature hashes, this passes only when a non-empty expected hash
            // was given, and that hash already matched above; otherwise it throws.
            if (expected.length() <= 0) {
                throw new RuntimeException("APK signature unavailable");
            }
            Log.w("MainActivity", "APK archive signature unavailable; allowing install because SHA-256 matched expected update hash");
        } else {
            if (!archiveSignatureHashes.isEmpty()) {
                for (String archiveHash : archiveSignatureHashes) {
                    // One shared hash is enough: the method returns normally on the first match,
                    // and falls through to the mismatch error only when none match.
                    if (installedHashes.contains(archiveHash.toLowerCase(Locale.ROOT))) {
                        return;
                    }
                }
            }
            throw new RuntimeException("APK signature mismatch");
        }
    }

    private final String sha256FileHex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest instance = MessageDigest.getInstance("SHA-256");
        // Streams the file in 8 KiB chunks, so a large APK is never fully loaded into memory.
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            while (true) {
                int read = fileInputStream.read(buffer);
                // read returns -1 at end of file; with a non-empty buffer, 0 does not occur.
                if (read <= 0) {
                    break;
                }
                instance.update(buffer, 0, read);
            }
        } catch (Throwable t) {
            // On a failure the stream is closed with the error kept, and the original throwable is
            // rethrown. The normal path closes it below.
            try {
                throw t;
            } finally {
                CloseableKt.closeFinally(fileInputStream, t);
            }
        }
        fileInputStream.close();
        byte digest[] = instance.digest();
        return ArraysKt.joinToString(digest, "", "", "", -1, "...", new HexByteTransform(5));
    }

    /**
     * Public access to the per-byte formatter below, which produces the same two-digit hex as the
     * signature one.
     */
    public static CharSequence sha256FileHexByte(byte value) {
        return sha256FileHex$lambda$1(value);
    }

    private static final CharSequence sha256FileHex$lambda$1(byte value) {
        return String.format("%02x", value);
    }

    /**
     * Hashes the UTF-8 bytes of the text and joins the digest bytes with no separator.
     * computeAeroDeviceFingerprint is the only caller here.
     */
    private final String sha256Hex(String input) throws IOException, NoSuchAlgorithmException {
        MessageDigest instance = MessageDigest.getInstance("SHA-256");
        byte[] bytes = input.getBytes(Charsets.UTF_8);
        byte[] digest = instance.digest(bytes);
        Intrinsics.checkNotNull(digest);
        return ArraysKt.joinToString(digest, "", "", "", -1, "...", new HexByteTransform(4));
    }

    public static CharSequence sha256HexByte(byte value) {
        return sha256Hex$lambda$0(value);
    }

    private static final CharSequence sha256Hex$lambda$0(byte value) {
        return String.format("%02x", value);
    }

    /**
     * Lets a caller read the log in increments: pass back the returned offset to get only the
     * bytes written since. Any failure returns empty text with offset 0.
     */
    private final Map<String, Object> readNativeLog(int offset) {
        try {
            File file = new File(new File(getFilesDir(), "nanocore"), "native_diagnostics.log");
            // A missing file yields a placeholder text and offset 0, so the next call again asks
            // for the tail.
            if (!file.exists()) {
                Pair<String, Object>[] pairs = new Pair[2];
                pairs[0] = new Pair<>("text", "(no native log file)");
                pairs[1] = new Pair<>("offset", 0);
                return MapsKt.mapOf(pairs);
            }
            byte[] bytes = FilesKt.readBytes(file);
            int length = bytes.length;
            // An out-of-range offset falls back to the last 64 KiB of the log
            int start = (offset <= 0 || offset > length) ? length > 65536 ? length - 65536 : 0 : offset;
            Pair<String, Object>[] pairs2 = new Pair[2];
            pairs2[0] = new Pair<>("text", new String(ArraysKt.copyOfRange(bytes, start, length), Charsets.UTF_8));
            // The returned offset is always the current file length, ready to be sent back on the
            // next call.
            pairs2[1] = new Pair<>("offset", length);
            return MapsKt.mapOf(pairs2);
        } catch (Exception e) {
            Log.e("MainActivity", "readNativeLog failed", e);
            Pair<String, Object>[] pairs3 = new Pair[2];
            pairs3[0] = new Pair<>("text", "");
            pairs3[1] = new Pair<>("offset", 0);
            return MapsKt.mapOf(pairs3);
        }
    }

    /**
     * Returns the abnormal-stop log text once, then deletes the file so a later call returns ""
     * until new events are written. When reading fails, the file is left in place and "" is
     * returned.
     */
    private final String consumeNativeEvents() {
        try {
            File file = new File(new File(getFilesDir(), "nanocore"), "native_abnormal_stop.log");
            if (!file.exists()) {
                return "";
            }
            String text = FilesKt.readText(file, Charsets.UTF_8);
            file.delete();
            return text;
        } catch (Exception e) {
            Log.e("MainActivity", "consumeNativeEvents failed", e);
            return "";
        }
    }

    /**
     * Verification runs before any URI is built, so an APK that fails a check never reaches the
     * installer.
     */
    private final void installApk(String path, String expectedSha256) throws IOException, NoSuchAlgorithmException {
        File file = new File(path);
        if (!file.exists()) {
            throw new RuntimeException(Intrinsics.stringPlus("APK file not found: ", path));
        }
        verifyApkBeforeInstall(file, expectedSha256);
        // The authority is the package name plus ".fileprovider" and must match the provider
        // declared for this app.
        FileProvider.PathStrategy pathStrategy = FileProvider.getPathStrategy(this, getPackageName() + ".fileprovider");

        Uri uri;
        try {
            String canonicalPath = file.getCanonicalPath();
            // Pick the configured root with the longest path that contains the file
            Map.Entry<String, File> entry = null;
            // Example: with roots …/files and …/files/updates, a file under updates matches both,
            // and the longer updates root wins. The added "/" stops …/files from matching
            // …/filesX.
            for (Map.Entry<String, File> entry2 : pathStrategy.roots.entrySet()) {
                String rootPath = entry2.getValue().getPath();
                if (FileProvider.removeTrailingSlash(canonicalPath).startsWith(FileProvider.removeTrailingSlash(rootPath) + "/") && (entry == null || rootPath.length() > entry.getValue().getPath().length())) {
                    entry = entry2;
                }
            }
            if (entry == null) {
                throw new IllegalArgumentException(Intrinsics.stringPlus("Failed to find configured root that contains ", canonicalPath));
            }
            String rootPath2 = entry.getValue().getPath();
            // Drops the root prefix, plus the separator when the root lacks a trailing slash,
            // leaving the path relative to the root.
            String substring = rootPath2.endsWith("/") ? canonicalPath.substring(rootPath2.length()) : canonicalPath.substring(rootPath2.length() + 1);
            String encodedRootName = Uri.encode(entry.getKey());
            // Slashes stay unencoded so the relative path keeps its directory structure in the
            // content URI.
            String encodedPath = Uri.encode(substring, "/");

            uri = new Uri.Builder().scheme("content").authority(pathStrategy.authority).encodedPath(encodedRootName + "/" + encodedPath).build();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        Intrinsics.checkNotNull(uri);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK starts the installer as its own task, and the read grant lets it open the
        // content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Every call on this channel goes to CoreMethodCallHandler, which is built around this
        // activity.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.channelName)
                .setMethodCallHandler(new CoreMethodCallHandler(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // NetworkBinder state is process-wide, so only the first creation sets it up; this runs
        // before super.onCreate.
        synchronized (NetworkBinder.lock) {
            if (NetworkBinder.connectivityManager == null) {
                ConnectivityManager manager = null;
                Object systemService = getApplicationContext().getSystemService("connectivity");
                if (systemService instanceof ConnectivityManager) {
                    manager = (ConnectivityManager) systemService;
                }
                if (manager == null) {
                    Log.w("NetworkBinder", "ConnectivityManager unavailable");
                } else {
                    NetworkBinder.connectivityManager = manager;
                    // The active network is bound first, and then a callback is registered for
                    // later changes.
                    NetworkBinder.bindActiveNetwork();
                    NetworkRequest build = new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                            .build();
                    DefaultNetworkCallback callback = new DefaultNetworkCallback();
                    try {
                        manager.registerNetworkCallback(build, callback);
                        // Stored only after registration succeeds, so onDestroy never unregisters
                        // a callback that was not registered.
                        NetworkBinder.networkCallback = callback;
                    } catch (Exception e) {
                        Log.w("NetworkBinder", "registerNetworkCallback failed: " + e);
                    }
                }
            }
        }

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores a start that was waiting on consent when the activity was recreated; the
            // reply itself is not restored.
            this.pendingConfig = savedInstanceState.getString(KEY_PENDING_CONFIG);
            this.pendingRoutingMode = savedInstanceState.getString(KEY_PENDING_ROUTING_MODE, "rule");
        }
        // Binds early so later status calls may already find vpnControl set.
        tryBindVpnControl();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String config = this.pendingConfig;
        if (config != null) {
            outState.putString(KEY_PENDING_CONFIG, config);
        }
        // The config is saved only when present, while the routing mode is always saved.
        outState.putString(KEY_PENDING_ROUTING_MODE, this.pendingRoutingMode);
    }

    private final void tryBindVpnControl() {
        if (!this.isBound) {
            Intent intent = new Intent(this, AeroVpnService.class);
            // The CONTROL action marks this as a control bind to the service.
            intent.setAction("com.velochron.client.CONTROL");
            try {
                // With flags 0 the bind does not create the service; the connection arrives only
                // while the service is running.
                this.isBound = bindService(intent, this.vpnConnection, 0);
            } catch (Exception unused) {
                this.isBound = false;
                Log.w("MainActivity", "tryBindVpnControl threw, leaving unbound");
            }
        }
    }

    private final void startVpn(String config, String routingMode, MethodChannel.Result result) {
        // prepare returns an intent when the user still has to grant VPN consent, and null when
        // consent already exists.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            this.pendingConfig = config;
            this.pendingRoutingMode = routingMode;
            this.methodResult = result;
            // The reply is deferred: onActivityResult either launches with the stashed values or
            // reports VPN_DENIED.
            startActivityForResult(prepare, VPN_REQUEST_CODE);
            return;
        }
        launchVpnService(config, routingMode, result);
    }

    public final void startVpnFromMethodCall(MethodCall call, MethodChannel.Result result) {
        String configPath = call.argument("configPath");
        String config = "";
        if (configPath == null) {
            configPath = "";
        }
        String routingMode = normalizeRoutingMode(call.argument("routingMode"));
        // A non-empty configPath takes precedence, and an inline config is then ignored. An
        // unreadable file leaves config empty and ends in NO_CONFIG.
        if (configPath.length() > 0) {
            try {
                config = FilesKt.readText(new File(configPath), Charsets.UTF_8);
            } catch (Exception ignored) {
            }
        } else {
            String inlineConfig = call.argument("config");
            if (inlineConfig != null) {
                config = inlineConfig;
            }
        }
        if (config.length() == 0) {
            result.error("NO_CONFIG", "\u914d\u7f6e\u4e3a\u7a7a", null);
            return;
        }
        // The routing mode is already normalized to "global" or "rule" at this point.
        startVpn(config, routingMode, result);
    }

    private final void stopVpn() {
        Intent intent = new Intent(AeroVpnService.ACTION_STOP);
        // Limits the broadcast to this app's receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private final void launchVpnService(String config, String routingMode, final MethodChannel.Result result) {
        final Ref.IntRef startStateRef = new Ref.IntRef();
        final Ref.ObjectRef<String> startDetailRef = new Ref.ObjectRef<>();

        boolean receiverRegistered = false;
        final Ref.ObjectRef<BroadcastReceiver> receiverRef = new Ref.ObjectRef<>();
        try {
            // The name carries elapsedRealtimeNanos, so each start writes its own file. The
            // service receives the path in an extra instead of the config text.
            File file = new File(getFilesDir(), "vpn_start_config_" + SystemClock.elapsedRealtimeNanos() + ".json");
            FilesKt.writeText(file, config, Charsets.UTF_8);
            String normalizedRoutingMode = normalizeRoutingMode(routingMode);
            Intent intent = new Intent(this, AeroVpnService.class);
            intent.putExtra("config_path", file.getAbsolutePath());
            intent.putExtra("routing_mode", normalizedRoutingMode);
            final CountDownLatch latch = new CountDownLatch(1);
            // StartStatusReceiver fills the state and detail refs and counts the latch down when
            // STARTED or STOPPED arrives.
            StartStatusReceiver statusReceiver = new StartStatusReceiver(latch, startStateRef, startDetailRef);
            receiverRef.element = statusReceiver;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AeroVpnService.ACTION_STARTED);
            intentFilter.addAction(AeroVpnService.ACTION_STOPPED);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(statusReceiver, intentFilter);
            }
            // Set right after registration so the failure path below unregisters only a receiver
            // that was actually registered.
            receiverRegistered = true;
            // The receiver is already registered before this, so a fast STARTED or STOPPED
            // broadcast is not lost.
            startForegroundService(intent);
            // Posts GroupedRunnable to the main looper after 500 ms.
            new Handler(getMainLooper()).postDelayed(new GroupedRunnable(4, this), 500L);
            // StartAckTask receives the latch, the refs and the receiver, and it runs in
            // activityScope, so onDestroy cancels it.
            BuildersKt.launch(activityScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StartAckTask(result, startStateRef, startDetailRef, receiverRef, latch, this, null));
            return;
        } catch (Exception e) {
            if (receiverRegistered) {
                BroadcastReceiver broadcastReceiver = receiverRef.element;
                if (broadcastReceiver != null) {
                    try {
                        unregisterReceiver(broadcastReceiver);
                    } catch (Exception ignored) {
                    }
                }
            }
            Log.e("MainActivity", "launchVpnService failed", e);
            // Any failure, from writing the file to starting the service, is reported as
            // START_FAILED with the exception message.
            result.error("START_FAILED", e.getMessage(), null);
        }
    }

    /**
     * Public static hook that only retries the service bind.
     */
    public static void launchVpnServiceCallback(MainActivity activity) {
        launchVpnService$lambda$2(activity);
    }

    private static final void launchVpnService$lambda$2(MainActivity mainActivity) {
        mainActivity.tryBindVpnControl();
    }

    private final String normalizeRoutingMode(String mode) {
        // Example: " Global " becomes "global", while null, "direct" or any other text becomes
        // "rule".
        String lowerCase = mode != null ? StringsKt.trim(mode).toString().toLowerCase(Locale.ROOT) : null;
        if ("global".equals(lowerCase)) {
            return "global";
        }
        return "rule";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_REQUEST_CODE) {
            String config = this.pendingConfig;
            MethodChannel.Result result = this.methodResult;
            // Pending state is cleared before branching so a later result cannot reuse it; the
            // routing mode is left in place.
            this.pendingConfig = null;
            String routingMode = this.pendingRoutingMode;
            this.methodResult = null;
            // Launches only if consent was granted and both the config and the reply survived.
            // After recreation the reply is null, so nothing is launched or answered.
            if (resultCode == RESULT_OK && config != null && result != null) {
                launchVpnService(config, routingMode, result);
            } else if (result != null) {
                result.error("VPN_DENIED", "VPN \u6743\u9650\u88ab\u62d2\u7edd", null);
            }
        }
    }

    @Override
    public void onDestroy() {
        this.methodResult = null;
        CoroutineScope scope = this.activityScope;
        // activityScope was built with a SupervisorJob, so this lookup finds the job and
        // cancellation proceeds.
        Job job = scope.getCoroutineContext().get(Job.Key);
        if (job != null) {
            job.cancel((CancellationException) null);
            if (this.isBound) {
                // Unbinds only when a bind was recorded, then clears the flag.
                unbindService(this.vpnConnection);
                this.isBound = false;
            }
            // Tears down the process-wide NetworkBinder state under the same lock used in
            // onCreate. Each step swallows its own failure, so the fields are always cleared.
            synchronized (NetworkBinder.lock) {
                ConnectivityManager connectivityManager = NetworkBinder.connectivityManager;
                if (connectivityManager != null) {
                    DefaultNetworkCallback callback = NetworkBinder.networkCallback;
                    if (callback != null) {
                        try {
                            connectivityManager.unregisterNetworkCallback(callback);
                        } catch (Exception ignored) {
                        }
                    }
                    NetworkBinder.networkCallback = null;

                    try {
                        // Passing null clears the process network binding made through
                        // NetworkBinder.
                        connectivityManager.bindProcessToNetwork(null);
                    } catch (Exception ignored) {
                    }
                    NetworkBinder.boundNetwork = null;
                    NetworkBinder.connectivityManager = null;
                }
            }
            super.onDestroy();
            return;
        }
        throw new IllegalStateException(("Scope cannot be cancelled because it does not have a job: " + scope).toString());
    }

}
