/*
 * Walks every entry of R.array.menu in turn on a single MenuActivity: it opens the side menu with
 * the title bar's left button, taps the entry by its text, then checks the fragment shown, the
 * title bar text and that the menu has closed. The screens table must follow the array's order,
 * and its length is checked against the array first, so adding, removing or moving a menu entry
 * means changing the matching row here.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.fragment.AlertFragment;
import com.quarotor.events.fragment.CalendarFragment;
import com.quarotor.events.fragment.FestivalInfoFragment;
import com.quarotor.events.fragment.FriendFinderLoginFragment;
import com.quarotor.events.fragment.HomeFragment;
import com.quarotor.events.fragment.JoinScavengerHuntFragment;
import com.quarotor.events.fragment.LineupMyScheduleFragment;
import com.quarotor.events.fragment.MapFragment;
import com.quarotor.events.fragment.WebFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The side menu of MenuActivity: each item of R.array.menu and closing. */
public class SideMenuTest extends AppSandbox {

    @Test
    public void everyItemOpensItsScreenSetsTheTitleAndClosesTheMenu() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Object[][] screens = {
                {"Home", HomeFragment.class, "HOME"},
                {"Lineup", LineupMyScheduleFragment.class, "LINEUP"},
                {"Find My Friends", FriendFinderLoginFragment.class, "LOGIN TO FRIEND FINDER"},
                {"News", WebFragment.class, "NEWS"},
                {"Tickets", WebFragment.class, "TICKETS"},
                {"Calendar", CalendarFragment.class, "CALENDAR"},
                {"Scavenger Hunt", JoinScavengerHuntFragment.class, "SCAVENGER HUNT"},
                {"Alerts", AlertFragment.class, "ALERTS"},
                {"Festival Info", FestivalInfoFragment.class, "FESTIVAL INFO"},
                {"Map", MapFragment.class, "FESTIVAL MAP"},
                {"RFID", WebFragment.class, "RFID"},
                {"RSVP", WebFragment.class, "RSVP"},
                {"Playlist", WebFragment.class, "PLAYLIST"},
                {"Info", WebFragment.class, "INFO"}};
        String[] menu = activity.getResources().getStringArray(R.array.menu);
        assertEquals(screens.length, menu.length);
        for (int i = 0; i < menu.length; i++) {
            assertEquals(screens[i][0], menu[i]);
            // The menu is opened afresh for each entry, since choosing the previous one must have
            // closed it.
            activity.findViewById(R.id.title_bar_left_menu).performClick();
            assertTrue(activity.resideMenu.isOpened());
            tapMenu(activity, menu[i]);
            // News, Tickets, RFID, RSVP, Playlist and Info all show a WebFragment, so for those
            // only the title tells the screens apart. The entry's text is the assertion message,
            // which names the entry that failed.
            assertEquals(menu[i], screens[i][1], screen(activity).getClass());
            assertEquals(menu[i], screens[i][2], title(activity));
            assertFalse(menu[i], activity.resideMenu.isOpened());
        }
    }
}
