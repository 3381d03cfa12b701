package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;

import com.parse.ParseUser;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.intentservice.MyLocationHandler;
import com.quarotor.events.model.FacebookUser;
import com.quarotor.events.model.Landmark;
import com.quarotor.events.model.LocationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import io.realm.Realm;

/**
 * Location sharing of a signed-in user (a Parse user made for the test and its FacebookUser row,
 * as the friend finder's sign-in leaves them) who turned sharing on. Deletes the user and its
 * UserLocation rows after each test.
 */
public class LocationSharingTest extends BeaconScreens {

    final Application app = RuntimeEnvironment.getApplication();
    String userId;

    /**
     * Signs the user in, turns sharing on as the friend finder's switch does and starts the app,
     * which an earlier start left with the server's locationSharingBeacons setting (1: beacons
     * place the user where they are in range).
     */
    void startSharing() throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername("location-test-" + UUID.randomUUID());
        user.setPassword("secret");
        user.signUp();
        userId = user.getObjectId();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.createObject(FacebookUser.class).setFacebookId("location-test");
        realm.commitTransaction();
        app.getSharedPreferences("com.quarotor", Context.MODE_PRIVATE).edit()
                .putBoolean("locationSharing", true).putBoolean("beaconAlerts", false)
                .putInt("locationSharingBeacons", 1).commit();

        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        activity = controller.get();
        waitUntil("landmarks", () -> Realm.getDefaultInstance().where(Landmark.class).count() > 0);
        runFor(100); // the location client connects
    }

    @After
    public void removeUser() throws Exception {
        if (userId == null) {
            return;
        }
        JSONArray rows = userLocations();
        for (int i = 0; i < rows.length(); i++) {
            http("DELETE", "/parse/classes/UserLocation/" + rows.getJSONObject(i).getString("objectId"), null);
        }
        http("DELETE", "/parse/users/" + userId, null);
    }

    JSONArray userLocations() throws Exception {
        String where = URLEncoder.encode("{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + userId + "\"}}",
                StandardCharsets.UTF_8.name());
        return new JSONObject(http("GET", "/parse/classes/UserLocation?order=createdAt&where=" + where, null)).getJSONArray("results");
    }

    void waitForUserLocations(int count) {
        waitWhileScanning(count + " UserLocation rows", () -> {
            try {
                return userLocations().length() == count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A GPS fix; returns the intent it sent to MyLocationHandler, or null. */
    Intent gpsFix(double latitude, double longitude) {
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** The app's first broadcast with this action, once sent. */
    Intent broadcast(String action) {
        waitWhileScanning(action, () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction())));
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    /** Runs the location intent through MyLocationHandler, as Android would. */
    static void handle(Intent intent) {
        Robolectric.buildIntentService(MyLocationHandler.class, intent).create().handleIntent();
    }

    @Test
    public void aLocationUpdateIsSavedAsAUserLocationOfTheSignedInUser() throws Exception {
        startSharing();

        handle(gpsFix(30.2671, -97.7441));
        waitForUserLocations(1);
        // the location goes to this app's receivers alone
        assertEquals(app.getPackageName(), broadcast("com.quarotor.intent.action.LOCATION_RECEIVED").getPackage());

        JSONObject saved = userLocations().getJSONObject(0);
        assertEquals(30.2671, saved.getDouble("latitude"), 1e-9);
        assertEquals(-97.7441, saved.getDouble("longitude"), 1e-9);
        assertEquals(1, saved.getInt("gps"));
        assertEquals("location-test", saved.getString("userid"));
    }

    @Test
    public void enteringABeaconRegionRangesItAndSavesTheBeaconsPlace() throws Exception {
        startSharing();

        beaconInRange(90, 2);
        // beacon monitoring is turned off while the beacon's place is on its way
        LocationManager locations = LocationManager.getInstance(activity);
        Field sending = LocationManager.class.getDeclaredField("isSendingLocation");
        sending.setAccessible(true);
        waitWhileScanning("the beacon's place on its way", () -> {
            try {
                return sending.getBoolean(locations);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        locations.turnOffBeaconMonitoring();
        assertEquals(app.getPackageName(), broadcast("com.quarotor.intent.action.BEACON_LOCATION_RECEIVED").getPackage());
        waitForUserLocations(1);

        JSONObject saved = userLocations().getJSONObject(0);
        assertEquals(30.2677, saved.getDouble("latitude"), 1e-9);
        assertEquals(-97.7438, saved.getDouble("longitude"), 1e-9);
        assertEquals(0, saved.getInt("gps"));
        assertEquals(90, saved.getInt("beaconMajor"));
        assertEquals(2, saved.getInt("beaconMinor"));
        // ranging the beacon's region replaces GPS
        assertNull(gpsFix(30.2671, -97.7441));
    }

    /** Lets app time pass in one go: every delayed post due in that time runs, in order. */
    static void idleAtOnce(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Lets app time pass a second at a time, with real time for the server's answers to land. */
    static void idleSlowly(long seconds) throws InterruptedException {
        for (long s = 0; s < seconds; s++) {
            runFor(1000);
            Thread.sleep(50);
        }
    }

    @Test
    public void anHourInTheBackgroundStopsLocationUpdatesAndReturningBeforeCancelsThat() throws Exception {
        startSharing();

        controller.pause();
        idleAtOnce(Duration.ofMinutes(30));
        controller.resume();
        idleAtOnce(Duration.ofHours(2));
        assertNotNull(gpsFix(30.2671, -97.7441));

        controller.pause();
        idleAtOnce(Duration.ofMinutes(61));
        assertNull(gpsFix(30.2671, -97.7441));
    }

    @Test
    public void anHourInTheBackgroundStopsBeaconRanging() throws Exception {
        startSharing();
        beaconInRange(90, 1);
        waitForUserLocations(1);

        controller.pause();
        idleAtOnce(Duration.ofMinutes(61));
        idleSlowly(20); // a beacon location still on its way lands
        int saved = userLocations().length();

        // while ranging, the beacon's place would be sent again within 33 s
        idleSlowly(120);
        assertEquals(saved, userLocations().length());
    }
}
