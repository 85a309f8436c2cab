package com.miriza.aero_client;

import a.ck;
import a.cu;
import a.eo;
import a.fu;
import a.gz;
import a.h6;
import a.j6;
import a.jc;
import a.l2;
import a.lk;
import a.m3;
import a.o8;
import a.oa;
import a.q5;
import a.sd;
import a.ta;
import a.ty;
import a.ub;
import a.v00;
import a.va;
import a.wq;
import a.xn;
import a.xr;

import shared.CoreMethodCallHandler;
import shared.DefaultNetworkCallback;
import shared.GroupedRunnable;
import shared.HexByteTransform;
import shared.MainActivityCompanion;
import shared.NodeLatencyTask;
import shared.SetRoutingModeTask;
import shared.StartAckTask;
import shared.StartStatusReceiver;
import shared.StartVpnTask;
import shared.StopReceiver;
import shared.StopVpnTask;
import shared.SwitchNodeTask;
import shared.ThreadUtils;
import shared.UrlTestStreamPollTask;
import shared.UrlTestStreamStartTask;
import shared.UrlTestTask;
import shared.VpnControl;
import shared.VpnServiceConnection;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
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
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

public final class MainActivity extends FlutterActivity {
    private static final String KEY_PENDING_CONFIG = "pending_config";
    private static final String KEY_PENDING_ROUTING_MODE = "pending_routing_mode";
    public static final long START_ACK_TIMEOUT_MS = 20_000L;
    public static final int VPN_REQUEST_CODE = 1001;
    public static final MainActivityCompanion Companion = new MainActivityCompanion();
    private final String channelName = "com.velochron.client/core";
    public boolean isBound;
    private final o8 activityScope;
    private MethodChannel.Result methodResult;
    private String pendingConfig;
    private String pendingRoutingMode = "rule";
    public VpnControl vpnControl;
    private final VpnServiceConnection vpnConnection;

    public MainActivity() {
        gz job = new gz();
        va dispatcher = ub.a_3;
        this.activityScope = v00.a(v00.x(job, xn.a_3.h));
        this.vpnConnection = new VpnServiceConnection(this);
    }

    private static final void dispatchMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) throws RemoteException {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "start":
                    ck.s(v00.a(ub.a_3), new StartVpnTask(activity, result, activity, call, null));
                    return;
                case "stop":
                    final CountDownLatch latch = new CountDownLatch(1);
                    final StopReceiver stopReceiver = new StopReceiver(latch, activity);
                    try {
                        if (Build.VERSION.SDK_INT >= 33) {
                            activity.registerReceiver(stopReceiver, new IntentFilter(AeroVpnService.ACTION_STOPPED), 4);
                        } else {
                            activity.registerReceiver(stopReceiver, new IntentFilter(AeroVpnService.ACTION_STOPPED));
                        }
                    } catch (Exception unused) {
                    }
                    activity.stopVpn();
                    ck.s(v00.a(ta.f), new StopVpnTask(latch, activity, stopReceiver, result, null));
                    return;
                case "isRunning":
                    if (activity.vpnControl == null) {
                        activity.tryBindVpnControl();
                    }
                    VpnControl runningControl = activity.vpnControl;
                    result.success(runningControl != null ? Boolean.valueOf(runningControl.isRunning()) : Boolean.FALSE);
                    return;
                case "switchNode":
                    if (!IntegrityGuard.quickCheck(activity)) {
                        Log.w("MainActivity", "integrity quickCheck failed on switchNode");
                        result.error("SERVICE_UNAVAILABLE", "\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528 (qc)", null);
                        return;
                    } else {
                        String switchConfigArg = (String) call.argument("config");
                        String switchConfig = switchConfigArg == null ? "" : switchConfigArg;
                        ck.s(v00.a(ta.f), new SwitchNodeTask(activity, switchConfig, result, null));
                        return;
                    }
                case "setRoutingMode":
                    if (!IntegrityGuard.quickCheck(activity)) {
                        Log.w("MainActivity", "integrity quickCheck failed on setRoutingMode");
                        result.error("SERVICE_UNAVAILABLE", "\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528 (qc)", null);
                        return;
                    }
                    String routingConfig = (String) call.argument("config");
                    if (routingConfig == null) {
                        routingConfig = "";
                    }
                    String routingMode = (String) call.argument("mode");
                    if (routingMode == null) {
                        routingMode = "rule";
                    }
                    if (routingConfig.length() == 0) {
                        result.error("NO_CONFIG", "\u914d\u7f6e\u4e3a\u7a7a", null);
                        return;
                    } else {
                        ck.s(v00.a(ta.f), new SetRoutingModeTask(activity, routingConfig, routingMode, result, null));
                        return;
                    }
                case "getTraffic":
                    if (activity.vpnControl == null) {
                        activity.tryBindVpnControl();
                    }
                    VpnControl trafficControl = activity.vpnControl;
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
                    String urlTestNodesArg = (String) call.argument("nodes");
                    String urlTestNodes = urlTestNodesArg == null ? "[]" : urlTestNodesArg;
                    ck.s(v00.a(ta.f), new UrlTestTask(activity, urlTestNodes, result, null));
                    return;
                case "urlTestStreamStart":
                    String streamNodesArg = (String) call.argument("nodes");
                    String streamNodes = streamNodesArg == null ? "[]" : streamNodesArg;
                    ck.s(v00.a(ta.f), new UrlTestStreamStartTask(activity, streamNodes, result, null));
                    return;
                case "urlTestStreamPoll":
                    String requestIdArg = (String) call.argument("requestId");
                    String requestId = requestIdArg == null ? "" : requestIdArg;
                    ck.s(v00.a(ta.f), new UrlTestStreamPollTask(activity, requestId, result, null));
                    return;
                case "nodeLatency":
                    String serverArg = (String) call.argument("server");
                    String server = serverArg == null ? "" : serverArg;
                    Integer port = (Integer) call.argument("port");
                    ck.s(v00.a(ta.f), new NodeLatencyTask(port != null ? port.intValue() : 0, null, activity, result, server));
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
                    Integer maxLinesArg = (Integer) call.argument("maxLines");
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
                    result.success(Boolean.TRUE);
                    return;
                case "installApk":
                    String apkPath = (String) call.argument("path");
                    if (apkPath == null) {
                        apkPath = "";
                    }
                    String expectedShaArg = (String) call.argument("expectedSha256");
                    String expectedSha256 = expectedShaArg == null ? "" : expectedShaArg;
                    try {
                        activity.installApk(apkPath, expectedSha256);
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception e) {
                        result.error("INSTALL_FAILED", e.getMessage(), null);
                        return;
                    }
                case "getApkVersionInfo":
                    String archivePath = (String) call.argument("path");
                    if (archivePath == null) {
                        archivePath = "";
                    }
                    try {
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
                    result.success(IntegrityGuard.actualSignatureHashFull(activity));
                    return;
                case "getDeviceId":
                    try {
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
                    Integer offsetArg = (Integer) call.argument("offset");
                    result.success(activity.readNativeLog(offsetArg != null ? offsetArg.intValue() : 0));
                    return;
            }
        }
        result.notImplemented();
    }

    public static void handleMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) throws RemoteException {
        dispatchMethodCall(activity, call, result);
    }

    private final List<String> installedSignatureHashes() {
        try {
            int sdk = Build.VERSION.SDK_INT;
            String packageName = getPackageName();
            return signatureHashes(packageInfoCompat(packageName, sdk >= 28 ? 134217728 : 64));
        } catch (Exception e) {
            return jc.d;
        }
    }

    private final PackageInfo packageInfoCompat(String packageName, int flags) throws PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT >= 33) {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags));
            ck.f(packageInfo);
            return packageInfo;
        }
        PackageInfo packageInfo2 = getPackageManager().getPackageInfo(packageName, flags);
        ck.f(packageInfo2);
        return packageInfo2;
    }

    private final String computeAeroDeviceFingerprint() throws IOException, NoSuchAlgorithmException {
        String string = Settings.Secure.getString(getContentResolver(), "android_id");
        // Reject a missing, blank or known shared ANDROID_ID value
        if (string != null && !ty.P(string) && !ck.b(string, "9774d56d682e549c")) {
            return sha256Hex("android:" + getPackageName() + ":" + string);
        }
        throw new IllegalStateException("Invalid ANDROID_ID");
    }

    private final PackageInfo getPackageArchiveInfoCompat(String path, int flags) {
        if (Build.VERSION.SDK_INT >= 33) {
            return getPackageManager().getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(flags));
        }
        return getPackageManager().getPackageArchiveInfo(path, flags);
    }

    private final Map<String, Object> packageInfoMap(PackageInfo packageInfo) {
        long longVersionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        wq[] pairs = new wq[3];
        pairs[0] = new wq("packageName", packageInfo.packageName);
        String versionName = packageInfo.versionName;
        if (versionName == null) {
            versionName = "";
        }
        pairs[1] = new wq("versionName", versionName);
        pairs[2] = new wq("versionCode", Long.valueOf(longVersionCode));
        return eo.V(pairs);
    }

    private final List<String> archiveSignatureHashes(String path) throws IOException, NoSuchAlgorithmException {
        int sdk = Build.VERSION.SDK_INT;
        PackageInfo packageArchiveInfoCompat = getPackageArchiveInfoCompat(path, sdk >= 28 ? 134217728 : 64);
        if (packageArchiveInfoCompat != null) {
            return signatureHashes(packageArchiveInfoCompat);
        }
        throw new RuntimeException("APK package info not found");
    }

    private final List<String> signatureHashes(PackageInfo info) throws IOException, NoSuchAlgorithmException {
        int sdk = Build.VERSION.SDK_INT;
        List signatures = jc.d;
        if (sdk >= 28) {
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo == null) {
                return signatures;
            }
            Signature[] apkContentsSigners = signingInfo.getApkContentsSigners();
            List contentSigners = apkContentsSigners != null ? m3.N(apkContentsSigners) : signatures;
            Signature[] signingCertificateHistory = signingInfo.getSigningCertificateHistory();
            if (signingCertificateHistory != null) {
                signatures = m3.N(signingCertificateHistory);
            }
            // Current signers followed by the certificate rotation history
            signatures = h6.P(contentSigners, signatures);
        } else {
            Signature[] legacySignatures = info.signatures;
            if (legacySignatures != null) {
                signatures = m3.N(legacySignatures);
            }
        }
        MessageDigest instance = MessageDigest.getInstance("SHA-256");
        ArrayList<String> hashes = new ArrayList<>(j6.L(signatures));
        Iterator iterator = signatures.iterator();
        while (iterator.hasNext()) {
            byte[] digest = instance.digest(((Signature) iterator.next()).toByteArray());
            hashes.add(m3.M(digest, "", new HexByteTransform(6), 30));
        }
        return hashes;
    }

    public static CharSequence signatureHashByte(byte value) {
        return signatureHashes$lambda$0$0(value);
    }

    private static final CharSequence signatureHashes$lambda$0$0(byte value) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    private final void verifyApkBeforeInstall(File file, String expectedSha256) throws IOException, NoSuchAlgorithmException {
        String expected = ty.S(expectedSha256).toString().toLowerCase(Locale.ROOT);
        if (expected.length() > 0) {
            Pattern compile = Pattern.compile("^[a-f0-9]{64}$");
            if (!compile.matcher(expected).matches()) {
                throw new RuntimeException("Invalid expected APK hash");
            }
            String sha256FileHex = sha256FileHex(file);
            if (sha256FileHex == null ? true : !sha256FileHex.equalsIgnoreCase(expected)) {
                throw new RuntimeException("APK hash mismatch");
            }
        }
        String absolutePath = file.getAbsolutePath();
        PackageInfo packageArchiveInfoCompat = getPackageArchiveInfoCompat(absolutePath, 0);
        if (packageArchiveInfoCompat == null) {
            throw new RuntimeException("APK package info not found");
        }
        if (!ck.b(packageArchiveInfoCompat.packageName, getPackageName())) {
            throw new RuntimeException("APK package mismatch: " + packageArchiveInfoCompat.packageName);
        }
        Set<String> installedHashes = new LinkedHashSet<>();
        installedHashes.addAll(installedSignatureHashes());
        if (installedHashes.isEmpty()) {
            throw new RuntimeException("Installed signature unavailable");
        }
        String absolutePath2 = file.getAbsolutePath();
        List<String> archiveSignatureHashes = archiveSignatureHashes(absolutePath2);
        if (archiveSignatureHashes.isEmpty()) {
            if (expected.length() <= 0) {
                throw new RuntimeException("APK signature unavailable");
            }
            Log.w("MainActivity", "APK archive signature unavailable; allowing install because SHA-256 matched expected update hash");
        } else {
            if (!archiveSignatureHashes.isEmpty()) {
                for (String archiveHash : archiveSignatureHashes) {
                    Locale locale = Locale.ROOT;
                    String archiveHashLower = archiveHash.toLowerCase(locale);
                    if (installedHashes.contains(archiveHashLower)) {
                        return;
                    }
                }
            }
            throw new RuntimeException("APK signature mismatch");
        }
    }

    private final String sha256FileHex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest instance = MessageDigest.getInstance("SHA-256");
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                instance.update(buffer, 0, read);
            }
        } catch (Throwable t) {
            try {
                throw t;
            } finally {
                v00.e(fileInputStream, t);
            }
        }
        fileInputStream.close();
        byte digest[] = instance.digest();
        return m3.M(digest, "", new HexByteTransform(5), 30);
    }

    public static CharSequence sha256FileHexByte(byte value) {
        return sha256FileHex$lambda$1(value);
    }

    private static final CharSequence sha256FileHex$lambda$1(byte value) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    private final String sha256Hex(String input) throws IOException, NoSuchAlgorithmException {
        MessageDigest instance = MessageDigest.getInstance("SHA-256");
        byte[] bytes = input.getBytes(q5.a_3);
        byte[] digest = instance.digest(bytes);
        ck.f(digest);
        return m3.M(digest, "", new HexByteTransform(4), 30);
    }

    public static CharSequence sha256HexByte(byte value) {
        return sha256Hex$lambda$0(value);
    }

    private static final CharSequence sha256Hex$lambda$0(byte value) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    private final Map<String, Object> readNativeLog(int offset) {
        try {
            File file = new File(new File(getFilesDir(), "nanocore"), "native_diagnostics.log");
            if (!file.exists()) {
                wq[] pairs = new wq[2];
                pairs[0] = new wq("text", "(no native log file)");
                pairs[1] = new wq("offset", 0);
                return eo.V(pairs);
            }
            byte[] bytes = oa.D(file);
            int length = bytes.length;
            // An out-of-range offset falls back to the last 64 KiB of the log
            int start = (offset <= 0 || offset > length) ? length > 65536 ? length - 65536 : 0 : offset;
            wq[] pairs2 = new wq[2];
            pairs2[0] = new wq("text", new String(m3.L(bytes, start, length), q5.a_3));
            pairs2[1] = new wq("offset", length);
            return eo.V(pairs2);
        } catch (Exception e) {
            Log.e("MainActivity", "readNativeLog failed", e);
            wq[] pairs3 = new wq[2];
            pairs3[0] = new wq("text", "");
            pairs3[1] = new wq("offset", 0);
            return eo.V(pairs3);
        }
    }

    private final String consumeNativeEvents() {
        try {
            File file = new File(new File(getFilesDir(), "nanocore"), "native_abnormal_stop.log");
            if (!file.exists()) {
                return "";
            }
            String text = oa.F(file);
            file.delete();
            return text;
        } catch (Exception e) {
            Log.e("MainActivity", "consumeNativeEvents failed", e);
            return "";
        }
    }

    private final void installApk(String path, String expectedSha256) throws IOException, NoSuchAlgorithmException {
        File file = new File(path);
        if (!file.exists()) {
            throw new RuntimeException(xr.e("APK file not found: ", path));
        }
        verifyApkBeforeInstall(file, expectedSha256);
        sd pathStrategy = FileProvider.c(this, getPackageName() + ".fileprovider");

        Uri uri;
        try {
            String canonicalPath = file.getCanonicalPath();
            // Pick the configured root with the longest path that contains the file
            Map.Entry entry = null;
            for (Map.Entry entry2 : (Set<Map.Entry>) pathStrategy.b.entrySet()) {
                String rootPath = ((File) entry2.getValue()).getPath();
                if (FileProvider.a(canonicalPath).startsWith(FileProvider.a(rootPath) + "/") && (entry == null || rootPath.length() > ((File) entry.getValue()).getPath().length())) {
                    entry = entry2;
                }
            }
            if (entry == null) {
                throw new IllegalArgumentException(xr.e("Failed to find configured root that contains ", canonicalPath));
            }
            String rootPath2 = ((File) entry.getValue()).getPath();
            String substring = rootPath2.endsWith("/") ? canonicalPath.substring(rootPath2.length()) : canonicalPath.substring(rootPath2.length() + 1);
            String encode = Uri.encode((String) entry.getKey());
            String encode2 = Uri.encode(substring, "/");
            StringBuilder sb = new StringBuilder();
            sb.append(encode);
            sb.append("/");
            sb.append(encode2);

            uri = new Uri.Builder().scheme("content").authority(pathStrategy.a).encodedPath(sb.toString()).build();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        ck.f(uri);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(268435456);
        intent.addFlags(1);
        startActivity(intent);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.channelName)
                .setMethodCallHandler(new CoreMethodCallHandler(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        synchronized (ThreadUtils.lock) {
            if (ThreadUtils.connectivityManager == null) {
                ConnectivityManager manager = null;
                Object systemService = getApplicationContext().getSystemService("connectivity");
                if (systemService instanceof ConnectivityManager) {
                    manager = (ConnectivityManager) systemService;
                }
                if (manager == null) {
                    Log.w("NetworkBinder", "ConnectivityManager unavailable");
                } else {
                    ThreadUtils.connectivityManager = manager;
                    ThreadUtils.bindActiveNetwork();
                    NetworkRequest build = new NetworkRequest.Builder()
                            .addCapability(12)
                            .removeCapability(15)
                            .build();
                    DefaultNetworkCallback callback = new DefaultNetworkCallback();
                    try {
                        manager.registerNetworkCallback(build, callback);
                        ThreadUtils.networkCallback = callback;
                    } catch (Exception e) {
                        Log.w("NetworkBinder", "registerNetworkCallback failed: " + e);
                    }
                }
            }
        }

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.pendingConfig = savedInstanceState.getString(KEY_PENDING_CONFIG);
            String string = savedInstanceState.getString(KEY_PENDING_ROUTING_MODE, "rule");
            this.pendingRoutingMode = string;
        }
        tryBindVpnControl();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String config = this.pendingConfig;
        if (config != null) {
            outState.putString(KEY_PENDING_CONFIG, config);
        }
        outState.putString(KEY_PENDING_ROUTING_MODE, this.pendingRoutingMode);
    }

    private final void tryBindVpnControl() {
        if (!this.isBound) {
            Intent intent = new Intent(this, AeroVpnService.class);
            intent.setAction("com.velochron.client.CONTROL");
            try {
                boolean binding = bindService(intent, this.vpnConnection, 0);
                this.isBound = binding;
            } catch (Exception unused) {
                this.isBound = false;
                Log.w("MainActivity", "tryBindVpnControl threw, leaving unbound");
            }
        }
    }

    private final void startVpn(String config, String routingMode, MethodChannel.Result result) {
        Intent prepare = VpnService.prepare(this);
        normalizeRoutingMode(routingMode);
        config.length();
        if (prepare != null) {
            this.pendingConfig = config;
            this.pendingRoutingMode = routingMode;
            this.methodResult = result;
            startActivityForResult(prepare, VPN_REQUEST_CODE);
            return;
        }
        launchVpnService(config, routingMode, result);
    }

    public final void startVpnFromMethodCall(MethodCall call, MethodChannel.Result result) {
        String configPath = (String) call.argument("configPath");
        String config = "";
        if (configPath == null) {
            configPath = "";
        }
        String routingMode = normalizeRoutingMode((String) call.argument("routingMode"));
        if (configPath.length() > 0) {
            try {
                config = oa.F(new File(configPath));
            } catch (Exception ignored) {
            }
        } else {
            String inlineConfig = (String) call.argument("config");
            if (inlineConfig != null) {
                config = inlineConfig;
            }
        }
        if (config.length() == 0) {
            result.error("NO_CONFIG", "\u914d\u7f6e\u4e3a\u7a7a", null);
            return;
        }
        startVpn(config, routingMode, result);
    }

    private final void stopVpn() {
        Intent intent = new Intent(AeroVpnService.ACTION_STOP);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private final void launchVpnService(String config, String routingMode, final MethodChannel.Result result) {
        final cu startStateRef = new cu();
        final fu startDetailRef = new fu();

        boolean receiverRegistered = false;
        final fu receiverRef = new fu();
        try {
            File file = new File(getFilesDir(), "vpn_start_config_" + SystemClock.elapsedRealtimeNanos() + ".json");
            oa.N(file, config);
            String normalizedRoutingMode = normalizeRoutingMode(routingMode);
            file.getAbsolutePath();
            Intent intent = new Intent(this, AeroVpnService.class);
            intent.putExtra("config_path", file.getAbsolutePath());
            intent.putExtra("routing_mode", normalizedRoutingMode);
            final CountDownLatch latch = new CountDownLatch(1);
            StartStatusReceiver statusReceiver = new StartStatusReceiver(latch, startStateRef, startDetailRef);
            receiverRef.d = statusReceiver;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AeroVpnService.ACTION_STARTED);
            intentFilter.addAction(AeroVpnService.ACTION_STOPPED);

            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(statusReceiver, intentFilter, 4);
            } else {
                registerReceiver(statusReceiver, intentFilter);
            }
            receiverRegistered = true;
            startForegroundService(intent);
            new Handler(getMainLooper()).postDelayed(new GroupedRunnable(4, this), 500L);
            ck.s(activityScope, new StartAckTask(result, startStateRef, startDetailRef, receiverRef, latch, this, null));
            return;
        } catch (Exception e) {
            Exception exc = e;
            if (receiverRegistered) {
                BroadcastReceiver broadcastReceiver = (BroadcastReceiver) receiverRef.d;
                if (broadcastReceiver != null) {
                    try {
                        unregisterReceiver(broadcastReceiver);
                    } catch (Exception ignored) {
                    }
                }
            }
            Log.e("MainActivity", "launchVpnService failed", exc);
            result.error("START_FAILED", exc.getMessage(), null);
        }
    }

    public static void launchVpnServiceCallback(MainActivity activity) {
        launchVpnService$lambda$2(activity);
    }

    private static final void launchVpnService$lambda$2(MainActivity mainActivity) {
        mainActivity.tryBindVpnControl();
    }

    private final String normalizeRoutingMode(String mode) {
        String lowerCase = mode != null ? ty.S(mode).toString().toLowerCase(Locale.ROOT) : null;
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
            this.pendingConfig = null;
            String routingMode = this.pendingRoutingMode;
            this.methodResult = null;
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
        o8 scope = this.activityScope;
        lk job = (lk) scope.d().i(l2.i);
        if (job != null) {
            job.b(null);
            if (this.isBound) {
                unbindService(this.vpnConnection);
                this.isBound = false;
            }
            synchronized (ThreadUtils.lock) {
                ConnectivityManager connectivityManager = ThreadUtils.connectivityManager;
                if (connectivityManager != null) {
                    DefaultNetworkCallback callback = ThreadUtils.networkCallback;
                    if (callback != null) {
                        try {
                            connectivityManager.unregisterNetworkCallback(callback);
                        } catch (Exception ignored) {
                        }
                    }
                    ThreadUtils.networkCallback = null;

                    try {
                        connectivityManager.bindProcessToNetwork(null);
                    } catch (Exception ignored) {
                    }
                    ThreadUtils.boundNetwork = null;
                    ThreadUtils.connectivityManager = null;
                }
            }
            super.onDestroy();
            return;
        }
        throw new IllegalStateException(("Scope cannot be cancelled because it does not have a job: " + scope).toString());
    }

}
