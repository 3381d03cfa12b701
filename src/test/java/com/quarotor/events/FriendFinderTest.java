/*
 * Tests the friend list, map markers, permissions, chat, compass and location-sharing switch
 * against the test Parse server. The static helpers change the server as a friend's phone would:
 * allow writes a UserPermission row, while friendSendsLocation and sharing save that friend's
 * user. After that, signIn from FriendFinderScreens starts the app and the test polls until the
 * rows reflect the change. Tests edit shared server objects, so each puts back what it changed:
 * Priya's coordinates in a finally block, her sharing flag in priyaSharesAgain, and Sam's own
 * objects through the parent's removeSignedInUser.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.widget.WebDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseUser;
import com.quarotor.events.fragment.FriendFinderFragment;
import com.quarotor.events.fragment.FriendFinderMessagesFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.HashMap;
import java.util.Map;

/** The friend finder's friends (FriendFinderFragment, FriendAdapter). */
public class FriendFinderTest extends FriendFinderScreens {

    /**
     * The alert text the server is asked to push when Sam allows a friend; pushes filters the
     * server's push log by it.
     */
    static final String ALLOW_NOTICE = "Sam Carter has allowed you to see their location and message them";

    /** The user lets the friend see them, as the Allow button does. */
    static void allow(String user, String friend) {
        // A row lets allowedUserid see userid, so mutual access takes two calls, one in each
        // direction.
        http("POST", "/parse/classes/UserPermission", "{\"userid\":\"" + user + "\",\"allowedUserid\":\"" + friend + "\"}");
    }

    /** The friend's phone sends its (seed) location again, so the friend counts as online now. */
    static void friendSendsLocation(String friend) throws Exception {
        JSONObject user = find("users", "{\"facebookID\":\"" + friend + "\"}").getJSONObject(0);
        // Only a save is needed, so the seed latitude is written back unchanged.
        http("PUT", "/parse/users/" + user.getString("objectId"), "{\"latitude\":" + user.getDouble("latitude") + "}");
    }

    /** The friend's phone turns its location sharing on or off. */
    static void sharing(String friend, boolean on) throws Exception {
        JSONObject user = find("users", "{\"facebookID\":\"" + friend + "\"}").getJSONObject(0);
        http("PUT", "/parse/users/" + user.getString("objectId"), "{\"locationSharing\":" + on + "}");
    }

    /** Priya shares her location again, as the seed has it. */
    @After
    public void priyaSharesAgain() throws Exception {
        // Runs after every test because theSharingSwitch test turns Priya's sharing off, and the
        // other tests expect the seed's value.
        sharing(PRIYA, true);
    }

    @Test
    public void friendsAreListedWithTheirLandmarkAndMarkedOnTheMap() throws Exception {
        // Permission in both directions plus a fresh location gives each friend a place on the
        // list and a marker.
        for (String friend : new String[] {JAMIE, PRIYA}) {
            allow(ME, friend);
            allow(friend, ME);
            friendSendsLocation(friend);
        }
        signIn();
        openFriendFinder();
        runFor(1500);
        waitUntil("Jamie's place", () -> "@ Main Stage".equals(text(row("Jamie Flores"), R.id.location)));
        // Priya's seed location is away from the grounds, so her row names no landmark.
        assertEquals("Unknown", text(row("Priya Nair"), R.id.location));

        // The map sits in a SupportMapFragment inside the fragment tagged "fragment", so it is
        // reached through that fragment's child manager.
        GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment")
                .getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        Map<String, Marker> markers = new HashMap<>();
        // Markers can arrive over several frames, so each poll gathers them again by title until
        // both friends are present.
        waitUntil("the friends' markers", () -> {
            for (Marker marker : map.getMarkers()) {
                markers.put(marker.getTitle(), marker);
            }
            return markers.containsKey("Jamie Flores") && markers.containsKey("Priya Nair");
        });
        // A delta of 1e-9 means each marker must sit exactly at the friend's stored coordinates.
        assertEquals(30.2676, markers.get("Jamie Flores").getPosition().latitude, 1e-9);
        assertEquals(-97.7394, markers.get("Priya Nair").getPosition().longitude, 1e-9);

        // Priya walks to the Main Stage; this phone's next beacon location refreshes the friends
        JSONObject priya = find("users", "{\"facebookID\":\"" + PRIYA + "\"}").getJSONObject(0);
        String priyaPath = "/parse/users/" + priya.getString("objectId");
        try {
            // Moving Priya on the server alone leaves the screen unchanged; the beacon broadcast
            // is what makes this phone fetch the friends again.
            http("PUT", priyaPath, "{\"latitude\":30.2676,\"longitude\":-97.744}");
            activity.sendBroadcast(new Intent("com.quarotor.intent.action.BEACON_LOCATION_RECEIVED")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra("location", new Location("beacon")));
            runFor(2000);
            waitUntil("Priya's new place", () -> "@ Main Stage".equals(text(row("Priya Nair"), R.id.location)));
        } finally {
            // Restores Priya's seed coordinates even when the wait fails, since other tests read
            // them.
            http("PUT", priyaPath, "{\"latitude\":" + priya.getDouble("latitude") + ",\"longitude\":"
                    + priya.getDouble("longitude") + "}");
        }
    }

    @Test
    public void allowCreatesThePermissionAndPushesAnAllowNoticeToTheFriend() throws Exception {
        // The push log still holds pushes from earlier tests, so the count taken now is the index
        // the new push will have.
        int before = pushes(ALLOW_NOTICE, PRIYA).length();
        signIn();
        row("Priya Nair").findViewById(R.id.friendPermissionButton).performClick();
        runFor(0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Priya Nair", ((TextView) confirm.findViewById(R.id.nameLabel)).getText().toString());
        // Confirming saves the permission and asks for the notice to Priya, and her row's button
        // should then read PENDING.
        confirm.findViewById(R.id.yesButton).performClick();

        waitUntil("Priya pending", () -> "PENDING".equals(text(row("Priya Nair"), R.id.friendPermissionButton)));
        assertEquals(1, find("classes/UserPermission", "{\"userid\":\"" + ME + "\",\"allowedUserid\":\"" + PRIYA + "\"}").length());
        waitUntil("the allow notice to Priya", () -> pushes(ALLOW_NOTICE, PRIYA).length() > before);
        assertEquals("app://friendfinder/allow", pushes(ALLOW_NOTICE, PRIYA).getJSONObject(before)
                .getJSONObject("data").getString("url"));
    }

    @Test
    public void aFriendWhoAllowedBackCanBeMessaged() throws Exception {
        signIn();
        row("Jamie Flores").findViewById(R.id.friendPermissionButton).performClick();
        runFor(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.yesButton).performClick();
        waitUntil("Jamie pending", () -> "PENDING".equals(text(row("Jamie Flores"), R.id.friendPermissionButton)));

        // Jamie allows back; Jamie's allow notice reaches the phone.
        allow(JAMIE, ME);
        // The RECEIVE broadcast stands for Jamie's notice reaching the phone; once Jamie has
        // allowed back, the row should show an enabled chat button.
        push("RECEIVE", "Jamie Flores has allowed you to see their location and message them", "app://friendfinder/allow");
        waitUntil("Jamie's chat button", () -> canChat("Jamie Flores"));

        row("Jamie Flores").findViewById(R.id.chatButton).performClick();
        runFor(0);
        // Chat replaces the screen under the same fragment tag, and the title is the friend's name
        // in capitals.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragment") instanceof FriendFinderMessagesFragment);
        assertEquals("JAMIE FLORES", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void leavingTheScreenStopsItsMessagePollAndCompass() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Adds an orientation sensor to the shadow sensor manager, so the compass has a sensor to
        // listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        signIn();
        activity.findViewById(R.id.compassButton).performClick();
        // The fragment itself is the SensorEventListener, so the same object is checked before and
        // after leaving.
        SensorEventListener screen = (SensorEventListener) screen(activity);
        assertTrue(shadowOf(sensors).hasListener(screen));

        menuItem(activity, R.string.menu_home).performClick();
        runFor(0);
        assertFalse(shadowOf(sensors).hasListener(screen));
        // Leaving also has to leave nothing queued on the fragment's static handler, which the
        // test name ties to the message poll.
        assertFalse(FriendFinderFragment.handler.hasMessages(0));
    }

    @Test
    public void inviteMoreFriendsOpensTheRequestsDialog() {
        signIn();
        ListView list = activity.findViewById(R.id.listView);
        // The adapter ends with an extra row that holds no item, while friends start at position
        // 0.
        int last = list.getAdapter().getCount() - 1;
        assertNotNull(list.getItemAtPosition(0));
        assertNull(list.getItemAtPosition(last));
        // Tapping that last, item-less row should open Facebook's requests WebDialog.
        list.performItemClick(list.getChildAt(last), last, list.getAdapter().getItemId(last));

        Dialog requests = ShadowDialog.getLatestDialog();
        assertTrue(requests.isShowing());
        assertTrue(requests instanceof WebDialog);
    }

    @Test
    public void theSharingSwitchTurnsLocationSharingAndMessagingOffAndOn() throws Exception {
        allow(JAMIE, ME);
        allow(ME, JAMIE);
        allow(PRIYA, ME);
        allow(ME, PRIYA);
        // Priya starts with sharing off, so the final checks see a friend who allows Sam but isn't
        // sharing herself.
        sharing(PRIYA, false);
        signIn();
        TextView label = activity.findViewById(R.id.locationSharingLabel);
        // The first visit turns sharing on; a friends query that left before that save can show it off
        // until the save's own query lands.
        waitUntil("sharing on", () -> label.getText().toString().equals("TURN OFF LOCATION SHARING"));
        waitUntil("Jamie's chat button", () -> canChat("Jamie Flores"));

        activity.findViewById(R.id.locationSharingButton).performClick();
        // The label flips as soon as the button is clicked, before the save; the cached ParseUser
        // and the server are then polled for the change.
        assertEquals("TURN ON LOCATION SHARING", label.getText().toString());
        waitUntil("sharing off on the server", () -> !ParseUser.getCurrentUser().getBoolean("locationSharing")
                && !serverLocationSharing());
        // With Sam's sharing off, even a mutual friend loses the chat button.
        waitUntil("Jamie's chat button off", () -> !canChat("Jamie Flores"));

        // Opening the friend finder with sharing off offers to turn it on.
        openFriendFinder();
        // The latest dialog is the offer to turn sharing back on, and its positive button accepts
        // it.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        ((AlertDialog) offer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // As on the first visit, this visit's own friends query can show sharing off until the save's lands.
        waitUntil("sharing on again", () -> ((TextView) activity.findViewById(R.id.locationSharingLabel)).getText()
                .toString().equals("TURN OFF LOCATION SHARING") && serverLocationSharing());
        waitUntil("Jamie's chat button on", () -> canChat("Jamie Flores"));

        // Priya shares with me but has her own sharing off: her chat button shows, disabled.
        assertEquals("Offline", text(row("Priya Nair"), R.id.location));
        assertEquals(View.VISIBLE, row("Priya Nair").findViewById(R.id.chatButton).getVisibility());
        assertFalse(row("Priya Nair").findViewById(R.id.chatButton).isEnabled());
    }

    boolean serverLocationSharing() {
        // Reads the first user with Sam's facebookID; optBoolean gives false if the field is
        // absent.
        return find("users", "{\"facebookID\":\"" + ME + "\"}").optJSONObject(0).optBoolean("locationSharing");
    }
}
