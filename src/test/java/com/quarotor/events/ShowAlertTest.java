/*
 * Drives the band page through Robolectric to check show alerts end to end. Tapping the alert
 * button and choosing from the minutes dialog must store an Alert, flag the Show, schedule an RTC
 * alarm and, once that alarm's PendingIntent is sent, post a notification. A second tap must undo
 * all of it. The second test stores two alerts, cancels every alarm as a reboot would, broadcasts
 * BOOT_COMPLETED to the app's own package and expects the same alarms back.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.model.Alert;
import com.quarotor.events.model.Show;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** Show alerts: set from the band page, the alarm's notification, and the alarms after a reboot. */
public class ShowAlertTest extends FestivalScreens {

    private static long at(String dateTime) throws Exception {
        // Parsed in the default time zone, the same one scheduled() formats in, so local
        // wall-clock text such as "2027-06-13 14:45" compares directly with an alarm's
        // triggerAtTime in epoch milliseconds.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateTime).getTime();
    }

    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Each scheduled alarm as "time band minutes". */
    private static List<String> scheduled(Context context) {
        List<String> alarms = new ArrayList<String>();
        // The order is that of the shadow's list. The minutes are read back as a string extra, so
        // Delta Youth's 5-minute alert reads "2027-06-12 00:55 Delta Youth 5".
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(context).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            alarms.add(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(alarm.triggerAtTime) + " "
                    + intent.getStringExtra("bandTitle") + " " + intent.getStringExtra("minutes"));
        }
        return alarms;
    }

    private static void chooseInAlertDialog(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The check on item 4 makes sure the latest dialog is the minutes list. In these tests
        // item 0 stores 5 minutes, item 2 stores 15 and item 4 stores 60.
        assertEquals("60 minutes", shadowOf(dialog).getItems()[4].toString());
        shadowOf(dialog).clickOnItem(item);
    }

    @Test
    public void settingAnAlertStoresItFlagsTheShowAndTheAlarmPostsTheNotification() throws Exception {
        MenuActivity activity = startWithLineup();
        openBand(controller, "111");
        View alertButton = activity.findViewById(R.id.setAlertButton);
        alertButton.performClick();
        chooseInAlertDialog(2);

        Alert alert = realm.where(Alert.class).equalTo("id", "s12").findFirst();
        assertEquals("15", alert.getMinutes());
        assertTrue(realm.where(Show.class).equalTo("id", "s12").findFirst().isAlertSet());
        assertEquals("ALERT SET", texts(alertButton).get(0));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(activity).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // With 15 minutes chosen, an RTC (wall-clock) alarm at 14:45 puts the start of show s12 at
        // 15:00.
        assertEquals(at("2027-06-13 14:45"), alarm.triggerAtTime);

        // the alarm goes off: the notification names the band and the minutes
        alarm.operation.send();
        // The test polls for the notification instead of asserting straight after send(), then
        // reads it under id 1. Its text joins the band title with the stored minutes.
        waitUntil("the notification", () -> shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 1);
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Paper Kites Club is playing in 15 minutes", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // tapping ALERT SET takes the alert off again
        alertButton.performClick();
        assertEquals("SET ALERT", texts(alertButton).get(0));
        // These counts reach zero only because this test set a single alert: the second tap must
        // remove the Alert, clear the Show's flag and cancel its alarm.
        assertEquals(0, realm.where(Alert.class).count());
        assertFalse(realm.where(Show.class).equalTo("id", "s12").findFirst().isAlertSet());
        assertEquals(0, alarms(activity).getScheduledAlarms().size());
    }

    @Test
    public void alertsOnSeveralShowsEachGetTheirAlarmAgainAfterAReboot() throws Exception {
        MenuActivity activity = startWithLineup();

        // Delta Youth plays after midnight on Friday night and on Sunday: an alert on each row
        openBand(controller, "106");
        ListView rows = (ListView) activity.findViewById(R.id.listView);
        rows.getChildAt(0).findViewById(R.id.alertButton).performClick();
        chooseInAlertDialog(0);
        waitUntil("the first alert", () -> realm.where(Alert.class).count() == 1);
        runFor(100);
        rows.getChildAt(1).findViewById(R.id.alertButton).performClick();
        chooseInAlertDialog(4);
        waitUntil("the second alert", () -> realm.where(Alert.class).count() == 2);
        // These are 5 minutes before a show at 01:00 on Saturday and 60 minutes before one at
        // 19:00 on Sunday. The lists compare in order, so after the reboot the alarms must come
        // back in this same order.
        List<String> expected = java.util.Arrays.asList("2027-06-12 00:55 Delta Youth 5", "2027-06-13 18:00 Delta Youth 60");
        assertEquals(expected, scheduled(activity));

        // the reboot drops every alarm; AutoStartup sets one again for each stored alert
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(activity).getScheduledAlarms()) {
            ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
        // Nothing is scheduled right after sendBroadcast, which shows the cancel loop emptied the
        // list, so any alarm seen later was set in answer to the boot broadcast.
        assertTrue(alarms(activity).getScheduledAlarms().isEmpty());
        waitUntil("the alarms again", () -> !alarms(activity).getScheduledAlarms().isEmpty());
        assertEquals(expected, scheduled(activity));
    }
}
