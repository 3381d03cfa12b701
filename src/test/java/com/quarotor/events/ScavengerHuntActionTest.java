/*
 * Exercises the challenge action screen end to end against the server. signedUpUser runs before
 * each test and creates a fresh ScavengerHuntUser on the server, so userId is set before any test
 * or helper reads it. Each test then opens the list for that user, waits for the five imported
 * challenges and taps one. It completes the challenge by camera, gallery, beacon or location, or
 * fails a search. It then checks the alert, the ScavengerHuntCompleted rows in Realm and the
 * completions the server stores. After each test, every completion the server lists for the user
 * is deleted, then the user, so the next test's server count starts from zero.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarotor.events.fragment.ScavengerHuntActionFragment;
import com.quarotor.events.fragment.ScavengerHuntChallengesFragment;
import com.quarotor.events.fragment.ScavengerHuntCompletedFragment;
import com.quarotor.events.model.ScavengerHuntChallenge;
import com.quarotor.events.model.ScavengerHuntCompleted;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import io.realm.Realm;

/**
 * The action screen: completing a challenge the way its type asks, and what follows on the lists
 * and on the server.
 */
public class ScavengerHuntActionTest extends ScavengerHuntScreens {

    /**
     * The objectId the server returned for this test's user; the where clause in serverCompletions
     * and the cleanup both depend on it.
     */
    private String userId;

    @Before
    public void signedUpUser() throws Exception {
        // Sends all four sign-up fields and keeps the objectId from the JSON reply; if the reply
        // has none, getString throws and the test fails before it starts.
        userId = new JSONObject(http("POST", "/parse/classes/ScavengerHuntUser",
                "{\"fullName\":\"Action Test\",\"email\":\"action@example.com\",\"phone\":\"1\",\"zipcode\":\"2\"}"))
                .getString("objectId");
    }

    @After
    public void deleteUserAndCompletions() throws Exception {
        // The completions are fetched before the user is deleted, because the query matches them
        // by their pointer to this user.
        JSONArray completions = serverCompletions();
        for (int i = 0; i < completions.length(); i++) {
            // Each completion is deleted by its own objectId, one request per row; an empty
            // results array sends no requests.
            http("DELETE", "/parse/classes/ScavengerHuntCompleted/" + completions.getJSONObject(i).getString("objectId"), null);
        }
        http("DELETE", "/parse/classes/ScavengerHuntUser/" + userId, null);
    }

    private JSONArray serverCompletions() throws Exception {
        // A Parse where clause matching rows whose scavengerHuntUser pointer names this user; it
        // is URL-encoded below because it carries quotes and braces.
        String where = "{\"scavengerHuntUser\":{\"__type\":\"Pointer\",\"className\":\"ScavengerHuntUser\",\"objectId\":\"" + userId + "\"}}";
        return new JSONObject(http("GET", "/parse/classes/ScavengerHuntCompleted?where="
                + URLEncoder.encode(where, "UTF-8"), null)).getJSONArray("results");
    }

    /**
     * Returns the first challenge row with that objectId, or null when Realm holds none; the
     * re-import step checks the returned object's isValid to see whether its row was replaced.
     */
    private static ScavengerHuntChallenge storedChallenge(String objectId) {
        Realm realm = Realm.getDefaultInstance();
        ScavengerHuntChallenge challenge = realm.where(ScavengerHuntChallenge.class).equalTo("objectId", objectId).findFirst();
        realm.close();
        return challenge;
    }

    /**
     * Counts completion rows stored under a challenge's objectId, such as "shcSelfie01": 1 after a
     * success and 0 after a failed search.
     */
    private static long storedCompletions(String objectId) {
        Realm realm = Realm.getDefaultInstance();
        long count = realm.where(ScavengerHuntCompleted.class).equalTo("objectId", objectId).findAll().size();
        realm.close();
        return count;
    }

    @Test
    public void aPhotoFromTheCameraCompletesTheChallenge() throws Exception {
        openChallenges(userId);
        // Five challenges must be listed before any tap, so tapChallenge finds its row.
        waitUntil("the import", () -> listedTitles().size() == 5);
        tapChallenge("Selfie at the Main Stage");
        assertTrue(screen() instanceof ScavengerHuntActionFragment);
        assertEquals("50 PTS", text(R.id.pointsTextView));
        assertEquals("Add Photo", text(R.id.actionButton));

        click(R.id.actionButton);
        // The positive button leads to the camera intent checked next; the gallery test taps the
        // negative one instead.
        tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A small bitmap returned under the "data" extra, the form a camera result with no output
        // URI takes.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        // The alert's figure matches the challenge's "50 PTS", and the Realm row is checked at
        // once because it is already stored.
        assertEquals("You earned 50 points!", alertMessage());
        assertEquals(1, storedCompletions("shcSelfie01"));
        // The server write finishes later than the local one, so its count is polled rather than
        // asserted.
        waitUntil("the completion on the server", () -> serverCompletionCount() == 1);
        JSONObject completion = serverCompletions().getJSONObject(0);
        assertEquals("shcSelfie01", completion.getJSONObject("challenge").getString("objectId"));
        assertEquals(50, completion.getInt("points"));

        // Back on the list, which imports again (replacing every challenge row): the challenge
        // stays completed and off the list.
        ScavengerHuntChallenge beforeImport = storedChallenge("shcSelfie01");
        // The neutral button leaves the alert and returns to the challenges list.
        tapAlertButton(AlertDialog.BUTTON_NEUTRAL);
        waitUntil("the list", () -> screen() instanceof ScavengerHuntChallengesFragment);
        // The old object turns invalid once the import replaces its row; the list then drops from
        // 5 to 4, since the completed challenge is no longer shown.
        waitUntil("the re-import", () -> !beforeImport.isValid() && listedTitles().size() == 4);
        assertTrue(storedChallenge("shcSelfie01").isCompleted());
        assertFalse(listedTitles().contains("Selfie at the Main Stage"));
        // The activity's right-hand text shows the running total, here the single 50-point
        // completion.
        assertEquals("50 PTS", activity.rightTV.getText().toString());

        // The completed list shows it with its points.
        activity.changeFragment(new ScavengerHuntCompletedFragment());
        // The total equals the one completion, 50 points.
        assertEquals("Challenges Completed / TOTAL: 50 PTS", completedTitleAndTotal());
        ListView completed = (ListView) view(R.id.listView);
        assertEquals(1, completed.getAdapter().getCount());
        // A row built through the adapter with no convertView, so its texts are this position's
        // own.
        View row = completed.getAdapter().getView(0, null, completed);
        assertEquals("Selfie at the Main Stage", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("50", ((TextView) row.findViewById(R.id.pointsTextView)).getText().toString());
    }

    @Test
    public void aPhotoChosenFromTheGalleryCompletesTheChallenge() throws Exception {
        // A large PNG is encoded once into a byte buffer.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The supplier builds a new stream on each open, so the app can read the picture more than
        // once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picture,
                () -> new ByteArrayInputStream(png.toByteArray()));
        openChallenges(userId);
        waitUntil("the import", () -> listedTitles().size() == 5);
        tapChallenge("Snap the sunset");

        click(R.id.actionButton);
        tapAlertButton(AlertDialog.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The gallery reply carries the picked picture as its data URI, the one registered above.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));

        // The alert reports 30 points for this challenge.
        assertEquals("You earned 30 points!", alertMessage());
        assertEquals(1, storedCompletions("shcSunset01"));
        waitUntil("the completion on the server", () -> serverCompletionCount() == 1);
    }

    /**
     * Two failed searches: the beacon search with Bluetooth off and then with only the wrong
     * beacon, and the location check in away from the tent. Nothing may be stored locally or on
     * the server.
     */
    @Test
    public void searchesThatFindNothingGiveUpWithTheirMessage() throws Exception {
        openChallenges(userId);
        waitUntil("the import", () -> listedTitles().size() == 5);

        // Bluetooth off: the beacon challenge asks for it and does not search.
        tapChallenge("Find the Garden Stage beacon");
        click(R.id.actionButton);
        // The shadow adapter starts disabled, so the tap raises the bluetooth_disabled alert and
        // the button keeps its label.
        assertEquals(activity.getString(R.string.bluetooth_disabled), alertMessage());
        assertEquals("Find Beacon", text(R.id.actionButton));
        alert().dismiss();

        // Another beacon in range: no completion, and the search ends after 20 s.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        // The scan result is added before the tap; a beacon built with 90 here does not complete
        // the challenge, while 92 does in the next test.
        shadowOf(bluetooth.getBluetoothLeScanner()).addScanResult(iBeacon(FESTIVAL_BEACONS, 90, 1, -60));
        click(R.id.actionButton);
        // Running 20.5 s of clock passes the search's time limit, so the give-up alert has been
        // raised.
        runFor(20500);
        assertEquals("No challenge beacon is in range. Get closer and try again.", alertMessage());
        assertEquals("Find Beacon", text(R.id.actionButton));
        alert().dismiss();

        // A location 500 m away from the River Tent.
        activity.onBackPressed();
        tapChallenge("Check in at the River Tent");
        click(R.id.actionButton);
        // The fix is simulated after the tap, so the search already listening receives it.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location(30.2711, -97.7432));
        runFor(20500);
        assertEquals("You are not at the challenge location yet. Get closer and try again.", alertMessage());

        // Neither failed search stored a completion row.
        assertEquals(0, storedCompletions("shcGarden01") + storedCompletions("shcRiver01"));
        // Asserted at once, not polled: no completion was written for this user.
        assertEquals(0, serverCompletionCount());
    }

    @Test
    public void theChallengeBeaconInRangeCompletesIt() throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        openChallenges(userId);
        waitUntil("the import", () -> listedTitles().size() == 5);
        tapChallenge("Find the Garden Stage beacon");
        assertEquals("Find Beacon", text(R.id.actionButton));

        // The beacon is in range when the user taps: Robolectric hands it to each scan started.
        shadowOf(bluetooth.getBluetoothLeScanner()).addScanResult(iBeacon(FESTIVAL_BEACONS, 92, 1, -60));
        click(R.id.actionButton);
        // While the scan runs, the button reads "Searching...".
        assertEquals("Searching...", text(R.id.actionButton));
        runFor(1500); // one scan cycle

        // On success the button switches to "Completed" and the alert reports the challenge's 40
        // points.
        assertEquals("You earned 40 points!", alertMessage());
        assertEquals("Completed", text(R.id.actionButton));
        assertEquals(1, storedCompletions("shcGarden01"));
        waitUntil("the completion on the server", () -> serverCompletionCount() == 1);
    }

    @Test
    public void beingAtTheChallengeLocationCompletesIt() throws Exception {
        openChallenges(userId);
        waitUntil("the import", () -> listedTitles().size() == 5);
        tapChallenge("Check in at the River Tent");
        assertEquals("Check In", text(R.id.actionButton));

        click(R.id.actionButton);
        // The click starts the location search first, so the fix simulated next reaches a
        // listener.
        assertEquals("Searching...", text(R.id.actionButton));
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location(30.2667, -97.7433));
        // A short run is enough for the delivered fix to be handled.
        runFor(100);

        assertEquals("You earned 25 points!", alertMessage());
        assertEquals(1, storedCompletions("shcRiver01"));
        waitUntil("the completion on the server", () -> serverCompletionCount() == 1);
    }

    /**
     * Any failure of the server query becomes an AssertionError, an unchecked error, so the
     * waitUntil conditions can call this without a throws clause.
     */
    private int serverCompletionCount() {
        try {
            return serverCompletions().length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A GPS fix with 10 m accuracy whose wall-clock time and elapsed-realtime stamp are both set
     * to now, so neither is left at zero.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
