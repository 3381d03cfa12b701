package com.quarotor.events;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.parse.ParseReset;
import com.quarotor.events.activity.MenuActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import io.realm.Realm;

/**
 * Base of the Robolectric tests: the real app (its Application, manifest and resources) against
 * the local server that stubs/server/start runs. Each test starts with an empty local store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppSandbox {

    public static final String SERVER = "http://127.0.0.1:1337";

    /** The app's singletons, which outlive a test in the shared class loader as they would a process. */
    private static final String[] SINGLETONS = {
            "com.quarotor.events.model.WebService", "com.quarotor.events.model.Analytics",
            "com.quarotor.events.model.LocationManager", "com.quarotor.events.soniclights.SonicLights",
            "com.quarotor.events.soniclights.SocketSignalDetector", "com.quarotor.events.soniclights.SonicSignalDetector",
            "com.quarotor.events.soniclights.BeaconGroupManager"};

    @After
    public void resetProcessState() throws Exception {
        Realm.deleteRealm(null);
        // The app's start saves this installation (the broadcast channel): take it off the server.
        String installation = com.parse.ParseInstallation.getCurrentInstallation().getObjectId();
        for (int wait = 0; installation == null && wait < 40; wait++) {
            Thread.sleep(50);
            installation = com.parse.ParseInstallation.getCurrentInstallation().getObjectId();
        }
        if (installation != null) {
            http("DELETE", "/parse/classes/_Installation/" + installation, null);
        }
        ParseReset.reset();
        // As the process's end would: closes the light-show connection and the microphone.
        com.quarotor.events.soniclights.SonicLights.sharedSonicLights().stopListening();
        // The light show's camera, which the class keeps for the process.
        Field camera = Class.forName("com.quarotor.events.soniclights.SonicLightsActivity").getDeclaredField("cam");
        camera.setAccessible(true);
        camera.set(null, null);
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Idles the main looper until the condition holds, letting background work land. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets that much app time pass on the main looper (delayed posts, scan cycles, time-outs). */
    public static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screen MenuActivity shows now. */
    public static Fragment screen(MenuActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag("fragment");
    }

    /** Calls the local server (Parse REST with the master key, or its test routes); returns the body. */
    public static String http(String method, String path, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("X-Parse-Application-Id", "festival-app");
            conn.setRequestProperty("X-Parse-Master-Key", "festival-master-key");
            conn.setRequestProperty("Content-Type", "application/json");
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(bytes);
            }
            return bytes.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(method + " " + path, e);
        }
    }
}
