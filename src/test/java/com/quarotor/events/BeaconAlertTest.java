/*
 * Checks beacon location alerts on top of BeaconScreens, which starts the app with Location Alerts
 * accepted and feeds scanned beacons to it. forgetDownloadedAlerts clears the stored BeaconAlert
 * rows so that the next download can be awaited by its count of 6. reportedToServer counts,
 * through a Parse REST query, the server's BeaconAlertReceived records for DEVICE_ID and one
 * major. One test follows an alert from region entry to notification, stored record and server
 * report, then re-enters the region after pause and resume, then taps through a second alert; the
 * other shows a major with several alerts posting nothing.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.model.BeaconAlert;
import com.quarotor.events.model.BeaconAlertReceived;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import io.realm.Realm;

/**
 * Beacon location alerts: entering the region of a seed beacon shows that major's BeaconAlert.
 */
public class BeaconAlertTest extends BeaconScreens {

    /**
     * Taken from the application so shadowOf can read the posted notifications by id.
     */
    final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    /** Forgets the downloaded alerts, so the next region entry's download can be awaited. */
    static void forgetDownloadedAlerts() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(BeaconAlert.class).findAll().clear();
        realm.commitTransaction();
    }

    static void waitForAlertDownload() {
        // waitWhileScanning keeps the scan cycles running while the download is awaited.
        waitWhileScanning("the alerts' download", () -> Realm.getDefaultInstance().where(BeaconAlert.class).count() == 6);
    }

    static int reportedToServer(int major) throws Exception {
        String where = URLEncoder.encode("{\"deviceId\":\"" + DEVICE_ID + "\",\"major\":" + major + "}",
                StandardCharsets.UTF_8.name());
        // count=1 with limit=0 makes the query answer with only the number of matches, read from
        // its "count" field, and no rows.
        return new JSONObject(http("GET", "/parse/classes/BeaconAlertReceived?count=1&limit=0&where=" + where, null))
                .getInt("count");
    }

    @Test
    public void enteringABeaconRegionPostsItsAlertOnceStoresItAndReportsIt() throws Exception {
        startWithLocationAlerts();

        beaconInRange(90, 1);
        waitForAlerts(1);

        // The notification is looked up under id 90, the same number as the beacon's major.
        Notification notification = shadowOf(notifications).getNotification(90);
        assertEquals("Welcome to the Main Stage! Golden Hour plays at 10 PM.",
                notification.extras.getString(Notification.EXTRA_TEXT));
        BeaconAlertReceived received = Realm.getDefaultInstance().where(BeaconAlertReceived.class).findFirst();
        assertEquals("Main Stage", received.getTitle());
        assertEquals("Performance", received.getCategory());
        assertFalse(received.isSeen());
        waitUntil("the server's copy", () -> {
            try {
                // reportedToServer throws checked exceptions, which a BooleanSupplier cannot, so
                // any failure is rethrown as an AssertionError carrying its cause.
                return reportedToServer(90) == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // the app goes to the background and comes back: its monitoring starts again and enters
        // the region of the beacon still in range
        forgetDownloadedAlerts();
        // Clearing the alerts first lets waitForAlertDownload tell the download that this resume
        // starts apart from the rows left from before. The three counts below must stay at 1: no
        // second notification, stored record or report for the beacon still in range.
        controller.pause().resume();
        waitForAlertDownload();

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(1, Realm.getDefaultInstance().where(BeaconAlertReceived.class).count());
        assertEquals(1, reportedToServer(90));

        // a second alert's notification, tapped, opens its own page, not the one an earlier alert
        // of its major left
        PendingIntent.getActivity(activity, 91, new Intent(activity, MenuActivity.class)
                .putExtra("com.parse.Data", "{ \"url\": \"http://127.0.0.1:1337/festival/pages/old.html\" }"), 0);
        beaconInRange(91, 1);
        waitForAlerts(2);
        assertEquals("{ \"url\": \"http://127.0.0.1:1337/festival/pages/info.html?section=food\" }",
                shadowOf(shadowOf(notifications).getNotification(91).contentIntent).getSavedIntent()
                        .getStringExtra("com.parse.Data"));
    }

    @Test
    public void aMajorWithSeveralAlertsShowsNone() throws Exception {
        startWithLocationAlerts();
        forgetDownloadedAlerts();

        // Major 94 has several alerts; after the download, nothing is posted and nothing is
        // stored.
        beaconInRange(94, 1);
        waitForAlertDownload();

        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(0, Realm.getDefaultInstance().where(BeaconAlertReceived.class).count());
    }
}
