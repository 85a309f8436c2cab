package com.miriza.aero_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The start: stands where the Flutter UI would. It runs MainActivity under Robolectric as the
 * Android host, reads lines "method {json arguments}" from standard input, sends each on the
 * channel com.velochron.client/core as the Dart UI does, and prints the answer. As the host, it
 * runs the services the app starts, hands a running service's binder to the app's bound
 * connections, grants the VPN consent screen and lets the main looper run until each answer comes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelConsole {
    private static final String CHANNEL = "com.velochron.client/core";
    private static final String CONTROL = "com.velochron.client.CONTROL";

    private ServiceController<AeroVpnService> service;
    private int startId;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result run = JUnitCore.runClasses(ChannelConsole.class);
        for (Failure failure : run.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void console() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Every device gives the app an ANDROID_ID: 64 random bits as 16 lower-case hex digits
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            Map<String, Object> arguments = space < 0 ? new HashMap<>() : arguments(new JSONObject(line.substring(space + 1)));
            System.out.println(method + " -> " + send(activity, new MethodCall(method, arguments)));
        }
        controller.pause().stop().destroy();
    }

    /** JSON arguments as the codec hands them over; nested JSON goes as its text, as the UI encodes it. */
    private static Map<String, Object> arguments(JSONObject json) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value == JSONObject.NULL) {
                value = null;
            } else if (value instanceof JSONObject || value instanceof JSONArray) {
                value = value.toString();
            }
            arguments.put(key, value);
        }
        return arguments;
    }

    private String send(MainActivity activity, MethodCall call) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(CHANNEL, call, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer.set(result instanceof Map ? new JSONObject((Map<?, ?>) result).toString() : String.valueOf(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer.set("error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                answer.set("not implemented");
            }
        });
        while (answer.get() == null) {
            host(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return answer.get();
    }

    /** What Android does beside the app: the consent screen, started services and their binders. */
    private void host(MainActivity activity) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null && consent.requestCode == MainActivity.VPN_REQUEST_CODE) {
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric lists the intents of bindService calls among the started ones
        if (started == null || CONTROL.equals(started.getAction())) {
            return;
        }
        if (service == null) {
            service = Robolectric.buildService(AeroVpnService.class, started).create();
            ComponentName name = new ComponentName(app, AeroVpnService.class);
            IBinder binder = service.get().onBind(new Intent(CONTROL));
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                connection.onServiceConnected(name, binder);
            }
        }
        service.withIntent(started).startCommand(0, ++startId);
    }
}
