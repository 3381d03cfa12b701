/*
 * Checks the My Schedule tab of the lineup. After the seeded lineup loads, four shows are put on
 * the schedule directly through Show.addToSchedule, and the tab is then opened through the
 * lineup's tab host. The helpers find the fragment by its MySchedule tag inside the current screen
 * and look its list up again at each call, because the views are rebuilt after navigating back.
 * The one test walks the order and headers, the day buttons, opening a band and removing a show.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentTabHost;
import android.view.ViewGroup;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.fragment.BandFragment;
import com.quarotor.events.fragment.MyScheduleFragment;
import com.quarotor.events.model.MySchedule;
import com.quarotor.events.model.Show;

import org.junit.Test;

import java.util.Arrays;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The My Schedule tab: the scheduled shows by day. */
public class MyScheduleTest extends FestivalScreens {

    /**
     * Null until the tab's fragment has been added, which the waits below rely on.
     */
    private static MyScheduleFragment mySchedule(MenuActivity activity) {
        return (MyScheduleFragment) screen(activity).getChildFragmentManager().findFragmentByTag("MySchedule");
    }

    private static StickyListHeadersListView list(MenuActivity activity) {
        return (StickyListHeadersListView) mySchedule(activity).getView().findViewById(R.id.listView);
    }

    private static String artistAt(StickyListHeadersListView list, int position) {
        return ((Show) list.getItemAtPosition(position)).getArtistTitle();
    }

    @Test
    public void myScheduleListsTheScheduledShowsByDayAndLetsThemBeOpenedAndRemoved() {
        MenuActivity activity = startWithLineup();
        // s01 is added last yet comes first in the list, so the order comes from the fragment and
        // not from insertion.
        for (String show : new String[]{"s13", "s08", "s05", "s01"}) {
            Show.addToSchedule(show, activity);
        }
        tapMenu(activity, "Lineup");
        FragmentTabHost tabs = (FragmentTabHost) screen(activity).getView().findViewById(android.R.id.tabhost);
        // Index 1 of the tab widget is the My Schedule tab.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        waitUntil("the My Schedule tab", () -> mySchedule(activity) != null);
        StickyListHeadersListView list = list(activity);

        // the shows by day, the after-midnight one ending its night, under day headers and buttons
        ViewGroup days = (ViewGroup) mySchedule(activity).getView().findViewById(R.id.subNavButtonsView);
        // Each day button reads as day and date joined by |, the way texts() joins them.
        assertEquals(Arrays.asList("FRIDAY|JUN 11", "SATURDAY|JUN 12", "SUNDAY|JUN 13"), texts(days));
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Amber Coast", "Delta Youth", "Echo Valley", "Amber Coast"),
                Arrays.asList(artistAt(list, 0), artistAt(list, 1), artistAt(list, 2), artistAt(list, 3)));
        // Position 1 still falls under Friday, so the first two shows share a day, and Sunday's
        // header begins at position 3.
        assertEquals("Friday|Jun 11", texts(list.getAdapter().getHeaderView(1, null, list)).get(0));
        assertEquals("Sunday|Jun 13", texts(list.getAdapter().getHeaderView(3, null, list)).get(0));
        // The row button of a scheduled show reads REMOVE.
        assertEquals("REMOVE", texts(list).get(2));

        // a day button scrolls to its day (here the list's end) and becomes the selected day
        assertEquals(0, list.getFirstVisiblePosition());
        // Child 4 is the last day button and child 0 the first; the list's last day is at its end,
        // so scrolling there moves it.
        days.getChildAt(4).performClick();
        // The scroll needs app time to run before the visible positions change.
        runFor(300);
        assertTrue(list.getFirstVisiblePosition() > 0);
        assertEquals(3, list.getLastVisiblePosition());
        assertTrue(days.getChildAt(4).isSelected());
        assertFalse(days.getChildAt(0).isSelected());

        // tapping a show opens its band; back returns to My Schedule
        list.getWrappedList().performItemClick(null, 2, 2);
        // The wrapped list's item 2 is Echo Valley; opening it must set BandFragment.bandId to
        // 107.
        waitUntil("the band page", () -> screen(activity) instanceof BandFragment);
        assertEquals("107", BandFragment.bandId);
        activity.onBackPressed();
        // Waits for the screen, its view and the child fragment in turn, since all are rebuilt
        // after going back.
        waitUntil("My Schedule again", () -> screen(activity) != null && screen(activity).getView() != null && mySchedule(activity) != null);

        // REMOVE takes a show off the schedule and out of the list
        list(activity).getAdapter().getView(0, null, list(activity).getWrappedList()).findViewById(R.id.addButton).performClick();
        // Position 0 is s01's Amber Coast row, and its addButton acts as REMOVE for a scheduled
        // show.
        waitUntil("the removal", () -> list(activity).getAdapter().getCount() == 3);
        assertEquals("Delta Youth", artistAt(list(activity), 0));
        // The Realm checks tell which show left: s13 is Amber Coast too, so the artist alone
        // cannot show that s01 was removed.
        assertEquals(3, realm.where(MySchedule.class).count());
        assertFalse(realm.where(Show.class).equalTo("id", "s01").findFirst().isAddedToSchedule());
        assertTrue(realm.where(Show.class).equalTo("id", "s13").findFirst().isAddedToSchedule());
    }
}
