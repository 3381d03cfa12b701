package com.quarotor.events;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quarotor.events.activity.MenuActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the scavenger hunt tests share: opening the hunt from the side menu, reading the screen the
 * menu activity shows, and the alerts it raises.
 */
public abstract class ScavengerHuntScreens extends AppSandbox {

    protected MenuActivity activity;

    /**
     * Opens the scavenger hunt from the side menu, as a user does who answered the home screen's
     * location alerts question at an earlier start.
     */
    protected void openScavengerHunt() {
        prefs().edit().putBoolean("beaconAlerts", false).commit();
        activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menuItem(activity, "Scavenger Hunt").performClick();
    }

    /** Opens the challenges as a user who signed up earlier: the join screen, then JOIN NOW. */
    protected void openChallenges(String scavengerHuntUserId) {
        prefs().edit().putString("scavengerHuntUser", scavengerHuntUserId).commit();
        openScavengerHunt();
        click(R.id.joinNowButton);
        waitUntil("the challenges", () -> listedTitles().size() > 0);
    }

    protected Fragment screen() {
        return screen(activity);
    }

    protected View view(int id) {
        return screen().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
    }

    /**
     * The completed screen's title and total: its first and last views (findViewById could find
     * the ids of its list rows instead).
     */
    protected String completedTitleAndTotal() {
        ViewGroup root = (ViewGroup) screen().getView();
        return ((TextView) root.getChildAt(0)).getText() + " / "
                + ((TextView) root.getChildAt(root.getChildCount() - 1)).getText();
    }

    /** The titles the challenges list shows, after its header row. */
    protected List<String> listedTitles() {
        ListView list = (ListView) view(R.id.listView);
        List<String> titles = new ArrayList<String>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
        }
        return titles;
    }

    /** Taps the list row that shows the title. */
    protected void tapChallenge(String title) {
        ListView list = (ListView) view(R.id.listView);
        int position = listedTitles().indexOf(title) + 1;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The alert on screen. */
    protected static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    /** Taps one of the alert's buttons; the dialog hands the tap on through the main looper. */
    protected static void tapAlertButton(int whichButton) {
        alert().getButton(whichButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String alertMessage() {
        return shadowOf(alert()).getMessage().toString();
    }
}
