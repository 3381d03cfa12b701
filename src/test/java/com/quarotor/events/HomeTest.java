/*
 * Covers MenuActivity's Home screen against the test server's feeds. This means the discovery list
 * with its sponsor row, pull to refresh and row taps, the countdown to the start date and its
 * change to a welcome line, and the location-alerts and forced-update dialogs. Most tests start a
 * fresh activity and poll with waitUntil until imported data reaches the views. The countdown test
 * rewrites a server Setting and restores it in a finally block. The update test lowers the
 * installed version name before the activity is built.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.fragment.BandFragment;
import com.quarotor.events.fragment.WebFragment;
import com.quarotor.events.model.Artist;
import com.quarotor.events.model.Discovery;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import io.realm.Realm;

/** The Home screen: discovery articles under the sponsor row, the countdown and the dialogs. */
public class HomeTest extends AppSandbox {

    @Test
    public void showsTheArticlesUnderTheSponsorRowAndPullToRefreshDownloadsThemAgain() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Seven rows: the sponsor row at 0, then six articles.
        waitUntil("the articles", () -> list.getAdapter().getCount() == 7);
        assertEquals("", rowTitle(list, 0));
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.textView).getVisibility());
        assertEquals("Festival 2027 lineup is here", rowTitle(list, 1));
        assertEquals("Don\u2019t miss The Night Owls", rowTitle(list, 2));
        assertEquals("Join the scavenger hunt", rowTitle(list, 6));
        // The adapter's item at a position is the Discovery whose title that row draws.
        assertEquals("Join the scavenger hunt", ((Discovery) list.getItemAtPosition(6)).getTitle());

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Emptying Discovery in Realm, then idling the looper, shows the list follows the store,
        // leaving only the sponsor row.
        realm.where(Discovery.class).findAll().clear();
        realm.commitTransaction();
        realm.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        SwipeRefreshLayout swipe = activity.findViewById(R.id.activity_main_swipe_refresh_layout);
        pullDown(activity, list);
        // Refreshing turns on when the pull ends and off only after the download has refilled the
        // list.
        assertTrue(swipe.isRefreshing());
        waitUntil("the articles downloaded again", () -> list.getAdapter().getCount() == 7);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void tappingARowOpensItsLinkAndTheSponsorRowItsClickThru() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Tapping the band row needs its artist stored too, so the wait also looks for artist 101.
        waitUntil("the articles and artists", () -> list.getAdapter().getCount() == 7
                && Realm.getDefaultInstance().where(Artist.class).equalTo("id", "101").findAll().size() == 1);

        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity) instanceof BandFragment);
        assertEquals("THE NIGHT OWLS", title(activity));

        // After going back, the list is looked up again instead of reusing the earlier reference.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ListView home = activity.findViewById(R.id.listView);
        waitUntil("the articles", () -> home.getAdapter().getCount() == 7);
        // Tapping the sponsor row at position 0 opens the tickets link in a WebFragment.
        home.performItemClick(home.getAdapter().getView(0, null, home), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity) instanceof WebFragment);
        assertEquals("GET TICKETS", title(activity));
        assertEquals(activity.getString(R.string.tickets_url),
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void countdownShowsTheTimeLeftToTheSettingsStartDate() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        TextView countdown = activity.findViewById(R.id.countDownTextView);
        waitUntil("the countdown", () -> countdown.getText().length() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hidden_panel).getVisibility());
        // Days, then two-digit hours, minutes and seconds; the gap after the colon may hold
        // non-breaking spaces.
        assertTrue(countdown.getText().toString(), countdown.getText().toString()
                .matches("STARTS IN:[\\s\u00a0]+\\d+ DAYS \\. \\d\\d HRS \\.\\s+\\d\\d MIN \\. \\d\\d SEC"));
    }

    @Test
    public void aCountdownDateArrivingAfterTheScreenWasLeftIsKeptForTheNextVisit() {
        // The activity is torn down right after resume, before the start-date request can answer,
        // and the date must still be stored once it does.
        Robolectric.buildActivity(MenuActivity.class).create().start().postCreate(null).resume().pause().stop().destroy();
        System.out.println("STORED BEFORE LEAVING: " + prefs().contains("countdownStartDate"));
        waitUntil("the stored start date", () -> prefs().contains("countdownStartDate"));
    }

    @Test
    public void countdownTurnsIntoTheWelcomeOnceTheStartPasses() throws Exception {
        JSONObject stored = new JSONObject(http("GET", "/parse/classes/Setting?where="
                + "%7B%22settingName%22%3A%22countdownStartDate%22%7D", null))
                .getJSONArray("results").getJSONObject(0);
        String setting = stored.getString("objectId");
        // The setting holds a GMT time in this pattern, with an unpadded month.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Fifteen seconds ahead is near enough for the days field to read 00, yet leaves time to
        // see the countdown before it ends.
        String soon = format.format(new Date(System.currentTimeMillis() + 15000));
        http("PUT", "/parse/classes/Setting/" + setting, "{\"settingValue\":\"" + soon + "\"}");
        try {
            MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
            TextView countdown = activity.findViewById(R.id.countDownTextView);
            waitUntil("the countdown", () -> countdown.getText().toString().startsWith("STARTS IN:"));
            assertTrue(countdown.getText().toString().contains("00 DAYS"));
            waitUntil("the welcome", () -> {
                // Each poll advances the main looper's clock by a second, so the countdown keeps
                // ticking until the start time passes.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return countdown.getText().toString().equals("Welcome to " + activity.getString(R.string.app_name));
            });
        } finally {
            // Restores the original date even if a wait fails.
            http("PUT", "/parse/classes/Setting/" + setting, "{\"settingValue\":\"" + stored.getString("settingValue") + "\"}");
        }
    }

    @Test
    public void locationAlertsPromptIsAskedOnceAndStoresTheAnswer() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The prompt appears while the activity starts, without any tap.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Alerts", shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing());
        // Not Now still stores an answer, beaconAlerts false, which is what stops the prompt on
        // later visits.
        assertTrue(prefs().contains("beaconAlerts"));
        assertFalse(prefs().getBoolean("beaconAlerts", true));

        // Answered, even with "Not Now": Home opened again does not ask again.
        activity.findViewById(R.id.title_bar_left_menu).performClick();
        tapMenu(activity, "Home");
        // Only the first prompt was ever shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void forceUpdateDialogAppearsWhenTheFeedsVersionIsAboveTheApps() {
        // The feed asks for 1.0; this install is an older 0.9.
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Set before the activity is built, so the version check sees 0.9.
        installed.versionName = "0.9";
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        waitUntil("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "New Update".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.force_update), shadowOf(update).getMessage().toString());
        // The dialog can't be cancelled, and its positive button opens the store listing for the
        // app's package.
        assertFalse(shadowOf(update).isCancelable());

        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.quarotor.events", store.getDataString());
    }

    private static String rowTitle(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.discoveryTitle)).getText().toString();
    }

    /** Drags a finger down the list from its top, as pull to refresh is done. */
    private static void pullDown(MenuActivity activity, ListView list) {
        // The drag starts 20 px below the list's top, measured in window coordinates.
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f;
        float y = at[1] + 20;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves of 40 px, 10 ms apart, then a release 800 px below the start.
        for (int step = 1; step <= 20; step++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y + step * 40, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, y + 800, 0));
        // The layout calls its listener when the spinner's view animation ends, and view
        // animations advance only as the window is drawn, which Robolectric's frames don't do here:
        // the listener is called as that animation's end would.
        try {
            // mListener is the layout's private field holding its OnRefreshListener, read by
            // reflection so the app's handler can be called.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(
                    R.id.activity_main_swipe_refresh_layout))).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test as an AssertionError instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
