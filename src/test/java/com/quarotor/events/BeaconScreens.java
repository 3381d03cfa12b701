package com.quarotor.events;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import android.widget.TextView;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.model.Beacon;
import com.quarotor.events.model.BeaconAlertReceived;
import com.quarotor.events.model.Landmark;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import io.realm.Realm;

/**
 * A phone with Bluetooth on whose user says OK to the app's Location Alerts prompt, and the seed's
 * beacons (stubs/server/seed.json) advertising to it through the Bluetooth LE scan. Removes the
 * alerts this phone reported to the server after each test.
 */
public abstract class BeaconScreens extends AppSandbox {

    static final String DEVICE_ID = "beacon-test-device";

    ActivityController<MenuActivity> controller;
    MenuActivity activity;

    @Before
    public void phone() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void removeReportedAlerts() throws Exception {
        String where = URLEncoder.encode("{\"deviceId\":\"" + DEVICE_ID + "\"}", StandardCharsets.UTF_8.name());
        JSONArray results = new JSONObject(http("GET", "/parse/classes/BeaconAlertReceived?where=" + where, null))
                .getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            http("DELETE", "/parse/classes/BeaconAlertReceived/" + results.getJSONObject(i).getString("objectId"), null);
        }
    }

    /** Starts the app, answers OK to the Location Alerts prompt and waits for the beacons to land. */
    MenuActivity startWithLocationAlerts() {
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        activity = controller.get();
        waitUntil("landmarks", () -> Realm.getDefaultInstance().where(Landmark.class).count() > 0);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the beacons", () -> Realm.getDefaultInstance().where(Beacon.class).count() == 5);
        runFor(100); // the beacon service connects
        return activity;
    }

    /**
     * The seed's beacon with this major and minor comes into range and stays there: the scan
     * reports it from the next scan cycle on, so two cycles pass.
     */
    static void beaconInRange(int major, int minor) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(iBeacon(FESTIVAL_BEACONS, major, minor, -65));
        runFor(2000);
    }

    /** Waits for background work while the scan cycles go on. */
    static void waitWhileScanning(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            runFor(250);
            return condition.getAsBoolean();
        });
    }

    /** Waits until this many alerts are stored on the phone. */
    static void waitForAlerts(int count) {
        waitWhileScanning(count + " received alerts",
                () -> Realm.getDefaultInstance().where(BeaconAlertReceived.class).count() == count);
    }

    /** Opens the side menu with its button and reads what the Alerts item says. */
    String alertsMenuTitle() {
        activity.findViewById(R.id.title_bar_left_menu).performClick();
        String title = ((TextView) menuItem(activity, R.string.menu_alerts).getChildAt(1)).getText().toString();
        activity.resideMenu.closeMenu();
        return title;
    }
}
