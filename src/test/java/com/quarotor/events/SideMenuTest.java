package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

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
import com.quarotor.events.model.BeaconAlertReceived;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.realm.Realm;

/** The side menu of MenuActivity: each item of R.array.menu, the unseen-alert count, closing. */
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
            activity.findViewById(R.id.title_bar_left_menu).performClick();
            assertTrue(activity.resideMenu.isOpened());
            item(activity, menu[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("fragment");
            assertEquals(menu[i], screens[i][1], shown.getClass());
            assertEquals(menu[i], screens[i][2], ((TextView) activity.findViewById(R.id.title)).getText().toString());
            assertFalse(menu[i], activity.resideMenu.isOpened());
        }
    }

    @Test
    public void alertsItemCountsUnseenBeaconAlerts() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        activity.findViewById(R.id.title_bar_left_menu).performClick();
        assertEquals("Alerts", title(item(activity, "Alerts")));

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (int i = 0; i < 4; i++) {
            realm.createObject(BeaconAlertReceived.class).setSeen(i == 3);
        }
        realm.commitTransaction();
        realm.close();
        activity.resideMenu.closeMenu();
        activity.findViewById(R.id.title_bar_left_menu).performClick();
        assertEquals("Alerts(3)", title(item(activity, "Alerts")));
    }

    static ResideMenuItem item(MenuActivity activity, String title) {
        for (ResideMenuItem item : activity.resideMenu.getMenuItems(ResideMenu.DIRECTION_LEFT)) {
            if (title.equals(item.getTag())) {
                return item;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static String title(ResideMenuItem item) {
        return ((TextView) item.getChildAt(1)).getText().toString();
    }
}
