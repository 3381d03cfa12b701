package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.fragment.WebFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The side menu's web pages, shown in WebFragment, and their return after recreation. */
public class WebPagesTest extends AppSandbox {

    @Test
    public void eachWebPageOpensItsUrlAndComesBackAfterRecreation() {
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity activity = controller.get();
        String[][] pages = {
                {"News", activity.getString(R.string.news_url)},
                {"Tickets", activity.getString(R.string.tickets_url)},
                {"RFID", activity.getString(R.string.rfid_url)},
                {"RSVP", activity.getString(R.string.rsvp_url)},
                {"Playlist", activity.getString(R.string.playlist_url)},
                {"Info", activity.getString(R.string.info_url)}};
        for (String[] page : pages) {
            activity.findViewById(R.id.title_bar_left_menu).performClick();
            SideMenuTest.item(activity, page[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(page[0], HomeTest.shown(activity) instanceof WebFragment);
            assertEquals(page[0].toUpperCase(), HomeTest.title(activity));
            assertEquals(page[1], shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        }

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MenuActivity recreated = controller.get();
        assertTrue(HomeTest.shown(recreated) instanceof WebFragment);
        assertEquals("INFO", HomeTest.title(recreated));
        assertEquals(recreated.getString(R.string.info_url),
                shadowOf((WebView) recreated.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
