package com.quarotor.events;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.soniclights.SonicLightsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the SonicLights tests share: the menu screen that starts listening, the light-show control
 * server (the local server's /test/lightshow), and the light-show screen.
 */
public abstract class SonicLightsScreens extends AppSandbox {

    protected ActivityController<MenuActivity> menu;
    protected ActivityController<SonicLightsActivity> show;

    /** Opens the menu screen and waits until it has read the SonicLights object and the settings. */
    protected void openMenu() {
        menu = Robolectric.buildActivity(MenuActivity.class).setup();
        waitUntil("the sonicLightsBeacons setting", () -> prefs().contains("sonicLightsBeacons"));
    }

    /** How many times the app has connected to the light-show control server. */
    protected static int connections() {
        return (int) ShadowLog.getLogsForTag("Main").stream()
                .filter(log -> log.msg.startsWith("SONIC LIGHTS CONNECTED TO")).count();
    }

    /** Has the control server send a code to the connected phones. */
    protected static void send(String code) {
        http("POST", "/test/lightshow", "{\"code\":\"" + code + "\"}");
    }

    /** Has the control server send a code that is to take effect at the given time. */
    protected static void send(String code, long at) {
        http("POST", "/test/lightshow", "{\"code\":\"" + code + "\",\"at\":" + at + "}");
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The menu screen listens; the first code starts the light show and Android pauses the menu. */
    protected Intent firstCode(String code) {
        openMenu();
        waitUntil("a connection to the control server", () -> connections() == 1);
        send(code);
        Intent[] started = new Intent[1];
        waitUntil("the light show", () -> (started[0] = nextStarted()) != null);
        menu.pause();
        return started[0];
    }

    /** Android shows the light show the app started; it listens for itself. */
    protected void showLightShow(Intent started) {
        show = Robolectric.buildActivity(SonicLightsActivity.class, started).setup();
        waitUntil("the light show's connection", () -> connections() == 2);
    }

    /** The light show's screen colour. */
    protected int screen() {
        return ((ColorDrawable) show.get().findViewById(R.id.container).getBackground()).getColor();
    }

    /** Runs the main looper in step with the wall clock, which the light show times its effects by. */
    protected static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Like waitUntil, with the main looper's clock kept in step with the wall clock. */
    protected static void within(long millis, String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            step();
        }
    }

    /** The wall time of the last step: each step moves the main looper's clock on by the time since. */
    private static long lastStep;

    private static void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        long now = System.currentTimeMillis();
        long elapsed = now - lastStep > 1000 ? 10 : now - lastStep;
        lastStep = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
    }
}
