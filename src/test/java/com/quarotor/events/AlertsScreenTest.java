/*
 * Drives the Alerts screen of the running app through simulated beacons, side-menu taps and
 * synthesized touches, and checks both the views and the alerts stored in Realm. receiveTwoAlerts
 * and openAlerts set the scene; list, rowTitle and rowIcon lay the list out and read its rows;
 * swipe sends a horizontal drag through the activity. The tests check newest-first order and seen
 * marking, what each swipe direction does, clearing, and turning location alerts on from this
 * screen after declining them at the prompt.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarotor.events.model.BeaconAlertReceived;
import com.quarotor.events.model.Landmark;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import io.realm.Realm;

/**
 * The Alerts screen with the alerts of the seed's Main Stage (90) and Food Court (91) beacons,
 * received in that order.
 */
public class AlertsScreenTest extends BeaconScreens {

    /** Receives the Main Stage alert, then the Food Court one. */
    void receiveTwoAlerts() {
        startWithLocationAlerts();
        beaconInRange(90, 1);
        // Waiting for the first alert before the second beacon comes in range fixes the order in
        // which they are received, which the newest-first assertions depend on.
        waitForAlerts(1);
        beaconInRange(91, 1);
        waitForAlerts(2);
    }

    void openAlerts() {
        menuItem(activity, R.string.menu_alerts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    ListView list() {
        ListView list = activity.findViewById(R.id.listView);
        // The list is measured and laid out on each call because a ListView creates its row
        // children only during layout; 720 px is the 360dp width of the configured xhdpi screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1000);
        return list;
    }

    String rowTitle(int position) {
        // The child index matches the list position only while the first row sits at the top of
        // the list.
        return ((TextView) list().getChildAt(position).findViewById(R.id.alertTitle)).getText().toString();
    }

    int rowIcon(int position) {
        ImageView icon = list().getChildAt(position).findViewById(R.id.alertImage);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** A quick horizontal swipe over the list's row at this position, through the activity. */
    void swipe(int position, int dx) {
        View row = list().getChildAt(position);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The drag is centred on x 360 of the row: with dx 300 it runs from 210 to 510 over 50 ms,
        // about 6000 px/s, well past OnSwipeTouchListener's 100 px and 100 px/s thresholds.
        float x = at[0] + 360 - dx / 2f;
        float y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Dispatching through the activity sends the drag down the whole window's view hierarchy,
        // not to the list alone.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * step, MotionEvent.ACTION_MOVE, x + dx * step / 4f, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsReceivedAlertsNewestFirstWithTheirIconMarksThemSeenAndTheMenuCountFollows() {
        receiveTwoAlerts();
        assertEquals("Alerts(2)", alertsMenuTitle());

        openAlerts();

        assertEquals(2, list().getChildCount());
        assertEquals("Food Court", rowTitle(0));
        assertEquals(R.drawable.food_alert, rowIcon(0));
        assertEquals("Main Stage", rowTitle(1));
        assertEquals(R.drawable.performance_alert, rowIcon(1));
        assertEquals(0, Realm.getDefaultInstance().where(BeaconAlertReceived.class).equalTo("seen", false).count());
        assertEquals("Alerts", alertsMenuTitle());
    }

    @Test
    public void swipingLeftDeletesThatAlertSwipingRightOpensTheMenuAndClearDeletesAll() {
        receiveTwoAlerts();
        openAlerts();

        swipe(0, 300);
        assertTrue(activity.resideMenu.isOpened());
        assertEquals(2, Realm.getDefaultInstance().where(BeaconAlertReceived.class).count());
        activity.resideMenu.closeMenu();

        // Row 0 is Food Court, the newest alert, so this left swipe leaves only Main Stage.
        swipe(0, -300);
        assertEquals(1, Realm.getDefaultInstance().where(BeaconAlertReceived.class).count());
        assertEquals("Main Stage", rowTitle(0));

        activity.button.performClick(); // "Clear"
        assertEquals(0, Realm.getDefaultInstance().where(BeaconAlertReceived.class).count());
        assertEquals(activity.getString(R.string.location_alerts_placeholder_title), rowTitle(0));
    }

    @Test
    public void locationAlertsLeftOffAtThePromptCanBeTurnedOnHere() {
        controller = Robolectric.buildActivity(com.quarotor.events.activity.MenuActivity.class).setup();
        activity = controller.get();
        waitUntil("landmarks", () -> Realm.getDefaultInstance().where(Landmark.class).count() > 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        menuItem(activity, R.string.menu_alerts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View button = activity.findViewById(R.id.locationSharingButton);
        TextView label = activity.findViewById(R.id.locationSharingLabel);
        assertFalse(button.isSelected());
        assertEquals(activity.getString(R.string.location_alerts_on), label.getText().toString());
        // With alerts declined no Bluetooth LE scan is active; the button tap then turns them on,
        // so the label offers to turn them off and a beacon in range yields an alert.
        assertTrue(shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        button.performClick();
        assertEquals(activity.getString(R.string.location_alerts_off), label.getText().toString());
        beaconInRange(90, 1);
        waitForAlerts(1);
        assertEquals("Main Stage", rowTitle(0));
    }
}
