package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarotor.events.fragment.HomeFragment;
import com.quarotor.events.fragment.ScavengerHuntActionFragment;
import com.quarotor.events.fragment.ScavengerHuntChallengesFragment;
import com.quarotor.events.fragment.ScavengerHuntCompletedFragment;
import com.quarotor.events.model.ScavengerHuntCompleted;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import io.realm.Realm;

/**
 * The challenges list: what it shows and in which order, the FAQs, the swipe refresh and the taps.
 */
public class ScavengerHuntChallengesTest extends ScavengerHuntScreens {

    @Test
    public void listsVisibleChallengesActiveFirstWithFaqsAndOpensAnActiveOne() {
        openChallenges("someUser");
        waitUntil("the import", () -> listedTitles().size() == 5);
        assertEquals(Arrays.asList("Selfie at the Main Stage", "Check in at the River Tent", "Snap the sunset",
                "Find the Garden Stage beacon", "Sunday encore"), listedTitles());

        // The header row's FAQs button opens the FAQs from Parse (tapped again until they have come).
        ListView list = (ListView) view(R.id.listView);
        runFor(10);
        View header = list.getChildAt(0);
        assertEquals("Events", ((TextView) header.findViewById(R.id.titleTextView)).getText().toString());
        waitUntil("the FAQs", () -> {
            header.findViewById(R.id.infoButton).performClick();
            runFor(10);
            Dialog faqs = ShadowDialog.getLatestDialog();
            faqs.dismiss();
            return ((ListView) faqs.findViewById(R.id.faqListView)).getAdapter().getCount() == 3;
        });
        assertEquals("Contest FAQs", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView)).getText().toString());

        // An inactive challenge does not open; an active one opens its action screen.
        tapChallenge("Sunday encore");
        assertTrue(screen() instanceof ScavengerHuntChallengesFragment);
        tapChallenge("Snap the sunset");
        assertTrue(screen() instanceof ScavengerHuntActionFragment);
        assertEquals("Snap the sunset", text(R.id.titleTextView));
    }

    @Test
    public void aReturningUserWhoHasDoneEveryChallengeLandsOnTheCompletedList() {
        // Done at earlier starts of this hunt version (the Sunday encore while it was open).
        prefs().edit().putString("scavengerHuntUser", "someUser").putString("scavengerHuntVersion", "1")
                .putString("scavengerHuntPoints", "245").commit();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (String id : new String[]{"shcSelfie01", "shcRiver01", "shcGarden01", "shcSunset01", "shcEncore01"}) {
            realm.createObject(ScavengerHuntCompleted.class).setObjectId(id);
        }
        realm.commitTransaction();
        realm.close();

        // JOIN NOW and away before the hunt's settings and challenges land: the completed list waits
        // for the next visit
        openScavengerHunt();
        click(R.id.joinNowButton);
        View spinner = view(R.id.progressBar);
        // Home lands at the tap, before any reply: the test holds the main looper between its steps,
        // so a reply that reached it before the tap would otherwise run between the tap and Home
        menuItem(activity, "Home").performClick();
        assertTrue(screen() instanceof HomeFragment);
        waitUntil("the download", () -> spinner.getVisibility() == View.GONE);
        assertTrue(screen() instanceof HomeFragment);

        openScavengerHunt();
        waitUntil("the completed list", () -> screen() instanceof ScavengerHuntCompletedFragment);
        assertEquals("Challenges Completed / TOTAL: 245 PTS", completedTitleAndTotal());
        assertEquals(5, ((ListView) view(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void swipeDownReloadsTheChallenges() {
        openChallenges("someUser");
        waitUntil("the import", () -> listedTitles().size() == 5);
        String created = http("POST", "/parse/classes/ScavengerHuntChallenges",
                "{\"title\":\"Swipe test\",\"points\":5,\"active\":true,\"visible\":true}");
        String id = created.replaceAll(".*\"objectId\":\"([^\"]+)\".*", "$1");
        try {
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.swipe_refresh_layout);
            long t = SystemClock.uptimeMillis();
            float x = swipe.getWidth() / 2f;
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
            for (int i = 1; i <= 10; i++) {
                swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 20 + i * 60, 0));
            }
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 620, 0));
            assertTrue(swipe.isRefreshing());
            // The pull ends with the spinner's animation calling the listener; Robolectric draws
            // no frames to run it, so the listener is called as that animation's end would.
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
            waitUntil("the new challenge", () -> listedTitles().contains("Swipe test"));
            assertFalse(swipe.isRefreshing());
        } finally {
            http("DELETE", "/parse/classes/ScavengerHuntChallenges/" + id, null);
        }
    }
}
