package com.quarotor.events;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.parse.ParseReset;
import com.quarotor.events.activity.MenuActivity;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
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

    /** The UUID the festival's beacons (the seed's) advertise. */
    public static final String FESTIVAL_BEACONS = "50A061F8-DA57-4AA0-9549-F04581EC7BB7";

    /** The app's singletons, which outlive a test in the shared class loader as they would a process. */
    private static final String[] SINGLETONS = {
            "com.quarotor.events.model.WebService", "com.quarotor.events.model.Analytics",
            "com.quarotor.events.model.LocationManager", "com.quarotor.events.soniclights.SonicLights",
            "com.quarotor.events.soniclights.SocketSignalDetector", "com.quarotor.events.soniclights.SonicSignalDetector",
            "com.quarotor.events.soniclights.BeaconGroupManager"};

    /** The server that serve() started, if any. */
    private HttpServer served;

    /** Answers every request on a server of its own with this JSON body until the test ends; returns its URL. */
    public String serve(String body) throws Exception {
        served = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        served.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        served.start();
        return "http://127.0.0.1:" + served.getAddress().getPort() + "/";
    }

    @After
    public void resetProcessState() throws Exception {
        if (served != null) {
            served.stop(0);
        }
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

    /** What MenuActivity's title bar says. */
    public static String title(MenuActivity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /** The side menu's item with this title. */
    public static ResideMenuItem menuItem(MenuActivity activity, String title) {
        for (ResideMenuItem item : activity.getResideMenu().getMenuItems(ResideMenu.DIRECTION_LEFT)) {
            if (title.equals(item.getTag())) {
                return item;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    public static ResideMenuItem menuItem(MenuActivity activity, int title) {
        return menuItem(activity, activity.getString(title));
    }

    /** Taps the side menu's item with this title and lets the screen change land. */
    public static void tapMenu(MenuActivity activity, String title) {
        menuItem(activity, title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's settings. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
    }

    /** A scan result carrying an iBeacon advertisement of this UUID, major and minor, received at this rssi. */
    public static ScanResult iBeacon(String uuid, int major, int minor, int rssi) {
        UUID id = UUID.fromString(uuid);
        ByteBuffer ad = ByteBuffer.allocate(30);
        ad.put(new byte[]{0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        ad.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        ad.putShort((short) major).putShort((short) minor).put((byte) -59);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(ad.array()), rssi, 0);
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
