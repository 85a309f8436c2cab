/*
 * Gives the app's Robolectric tests their shared steps. send drives MainActivity's
 * "com.velochron.client/core" channel with a map built from alternating keys and values, and call
 * pumps the main looper until the Answer is filled. boundService registers an AeroVpnService
 * binder for later binds, and nextStartedService and lastBroadcast read what the app started or
 * sent. After each test, resetProcessState stops NanoCore, clears its logs and nulls three static
 * NetworkBinder fields, because that state belongs to the process and would carry into the next
 * test.
 */
package com.miriza.aero_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.miriza.nanocore.NanoCore;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import shared.NetworkBinder;

/** Shared steps of the app's tests: the channel as the UI calls it, the host's looper, the service's files. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * A minimal node config; tests pass it as the config argument and compare it with the file the
     * started service is pointed at.
     */
    static final String NODE = "{\"type\":\"aero\",\"server\":\"node.example\",\"sni\":\"cdn.example\"}";
    static final String CONTROL = "com.velochron.client.CONTROL";

    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetProcessState() {
        NanoCore.stopService();
        NanoCore.clearLogs();
        NetworkBinder.connectivityManager = null;
        NetworkBinder.networkCallback = null;
        NetworkBinder.boundNetwork = null;
    }

    /** A channel answer, as the Flutter UI receives it. */
    static final class Answer implements MethodChannel.Result {
        /**
         * Each callback writes done last, so its volatile write also publishes value, code and
         * message to the thread that sees done as true.
         */
        volatile boolean done;
        Object value;
        String code;
        String message;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }

    static Answer send(MainActivity activity, String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come in key, value pairs, so ("config", NODE, "routingMode", "global") gives a
        // two-entry map; an odd count throws on the last key, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        Answer answer = new Answer();
        // The answer may come later, so send returns at once and call adds the wait.
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send("com.velochron.client/core", new MethodCall(method, arguments), answer);
        return answer;
    }

    static Answer call(MainActivity activity, String method, Object... keyValues) {
        Answer answer = send(activity, method, keyValues);
        until(() -> answer.done);
        return answer;
    }

    /** Lets the main looper and its clock run until the condition holds. */
    static void until(BooleanSupplier condition) {
        // The wall-clock bound is 30 seconds; each pass advances the looper's fake clock by 10 ms
        // and also sleeps 10 ms of real time, so both delayed posts and work on other threads can
        // finish.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A created service whose control binder the app's binds receive, as Android hands it on. */
    ServiceController<AeroVpnService> boundService() {
        // Call this before launching the activity, as the tests do: onBind is called directly with
        // a CONTROL intent, and the binder it returns is registered for the service's component so
        // the activity's bindService is connected with it.
        ServiceController<AeroVpnService> service = Robolectric.buildService(AeroVpnService.class).create();
        IBinder binder = service.get().onBind(new Intent(CONTROL));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AeroVpnService.class), binder);
        return service;
    }

    /** The next service start, past the intents of bindService that Robolectric lists with them. */
    Intent nextStartedService() {
        Intent intent;
        do {
            // Each call consumes one entry; null means the queue is empty, which also ends the
            // loop.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && CONTROL.equals(intent.getAction()));
        return intent;
    }

    Intent lastBroadcast(String action) {
        Intent last = null;
        // The loop keeps overwriting, so the latest matching broadcast wins; the result is null
        // when nothing matched.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    File nanocore(String name) {
        return new File(new File(app.getFilesDir(), "nanocore"), name);
    }

    static File write(File file, String text) throws Exception {
        // Parent folders are created first, and Files.write then creates or truncates the file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
