/*
 * Checks that a push's url, handed to MenuActivity, opens the right screen, and that
 * Utility.generateDeepLink turns spoken words into an artist link. assertOpens builds a fresh
 * MenuActivity from an intent carrying the url in com.parse.Data JSON and drains the main looper.
 * It then stores the activity and its shown fragment in the fields, where later asserts read the
 * fragment's arguments or its WebView's last load. Tests that need artists call importLineup
 * first, so artist links and generateDeepLink can find them in Realm.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.fragment.BandFragment;
import com.quarotor.events.fragment.HomeFragment;
import com.quarotor.events.fragment.JoinScavengerHuntFragment;
import com.quarotor.events.fragment.LineupMyScheduleFragment;
import com.quarotor.events.fragment.MapFragment;
import com.quarotor.events.fragment.WebFragment;
import com.quarotor.events.model.Artist;
import com.quarotor.events.utility.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import io.realm.Realm;

/** Utility.deepLink, as a push's url opens it through MenuActivity, and Utility.generateDeepLink. */
public class DeepLinkTest extends AppSandbox {

    @Test
    public void appLinksFromAPushOpenTheirScreens() throws Exception {
        // The artist cases below depend on the twelve imported artists, including the 999 case
        // that must find none.
        importLineup();
        assertOpens("app://atoz", LineupMyScheduleFragment.class, "LINEUP");
        // selectedIndex picks the tab: atoz gives 0, when 1 and where 2, as the pairs below show.
        assertEquals(0, shown.getArguments().getInt("selectedIndex"));
        assertOpens("app://when", LineupMyScheduleFragment.class, "LINEUP");
        assertEquals(1, shown.getArguments().getInt("selectedIndex"));
        assertOpens("app://where", LineupMyScheduleFragment.class, "LINEUP");
        assertEquals(2, shown.getArguments().getInt("selectedIndex"));
        // A number after when or where also sets that tab's own index, here selectedWhenIndex 1,
        // while selectedIndex stays on the tab.
        assertOpens("app://when/1", LineupMyScheduleFragment.class, "LINEUP");
        assertEquals(1, shown.getArguments().getInt("selectedIndex"));
        assertEquals(1, shown.getArguments().getInt("selectedWhenIndex"));
        assertOpens("app://where/2", LineupMyScheduleFragment.class, "LINEUP");
        assertEquals(2, shown.getArguments().getInt("selectedIndex"));
        assertEquals(2, shown.getArguments().getInt("selectedWhereIndex"));
        // The artist id travels as the string argument bandId, and the title is the artist's name
        // in capitals.
        assertOpens("app://artist/104", BandFragment.class, "BLUE HARBOR");
        assertEquals("104", shown.getArguments().getString("bandId"));
        assertOpens("app://map", MapFragment.class, "FESTIVAL MAP");
        assertOpens("app://scavengerhunt", JoinScavengerHuntFragment.class, "SCAVENGER HUNT");
        assertOpens("app://tickets", WebFragment.class, "GET TICKETS");
        // Tickets and news both reuse WebFragment, and loaded compares its WebView's last url with
        // the app's string resources.
        assertEquals(activity.getString(R.string.tickets_url), loaded());
        assertOpens("app://news", WebFragment.class, "NEWS");
        assertEquals(activity.getString(R.string.news_url), loaded());
        // An artist the store doesn't hold leaves Home on screen.
        assertOpens("app://artist/999", HomeFragment.class, "HOME");
    }

    @Test
    public void webLinksOpenInTheAppUnlessMarkedExternal() throws Exception {
        // An http url on the test server stays in the app, loaded in WebFragment with its query
        // string unchanged.
        String page = SERVER + "/festival/pages/info.html?section=bars";
        assertOpens(page, WebFragment.class, "WEB");
        assertEquals(page, loaded());

        String external = SERVER + "/festival/pages/rsvp.html?external=yes";
        // With external=yes the url goes to another app instead: Home stays on screen and the next
        // started activity is an ACTION_VIEW for the same url.
        assertOpens(external, HomeFragment.class, "HOME");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(external, browser.getDataString());
    }

    @Test
    public void generateDeepLinkFindsTheFirstArtistMatchingTheSpokenWords() {
        importLineup();
        assertEquals("app://artist/109", Utility.generateDeepLink("golden hour"));
        // "the" and "band" would match other titles; they are skipped for "cedar".
        assertEquals("app://artist/105", Utility.generateDeepLink("play the band cedar and stone"));
        // No title matching any word gives null, not a link.
        assertNull(Utility.generateDeepLink("something else entirely"));
    }

    private MenuActivity activity;
    private Fragment shown;

    /** Opens the app from a push whose data holds the url, as the push receiver does. */
    private void assertOpens(String url, Class<? extends Fragment> screen, String title) throws Exception {
        // The url is packed under the same extra key the push receiver reads, as a JSON string.
        Intent push = new Intent().putExtra("com.parse.Data", new JSONObject().put("url", url).toString());
        activity = Robolectric.buildActivity(MenuActivity.class, push).setup().get();
        // Fragment transactions posted during setup run only when the main looper is idled, so the
        // screen is read after this.
        shadowOf(Looper.getMainLooper()).idle();
        shown = screen(activity);
        assertEquals(url, screen, shown.getClass());
        assertEquals(url, title, title(activity));
    }

    private String loaded() {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static void importLineup() {
        // Starting MenuActivity once starts the line-up import, then the wait polls Realm until
        // exactly 12 artists are stored.
        Robolectric.buildActivity(MenuActivity.class).setup();
        waitUntil("the artists", () -> Realm.getDefaultInstance().where(Artist.class).findAll().size() == 12);
    }
}
