/*
 * Drives the band page of MenuActivity under Robolectric, using FestivalScreens for the started
 * line-up (startWithLineup), the shared realm and controller, and the helpers openBand, screen,
 * texts and waitUntil. The private helpers tabs and tab find the page's FragmentTabHost, switch it
 * to a tab, wait for the switch and flush the child fragment manager, then look up that tab's
 * fragment by its tag. One test covers the SCHEDULE tab for one, several and no shows. One reads
 * analytics hits from the log. One covers ABOUT, VIDEO, SHARE, the social links and the band's
 * push channel.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.parse.ParseInstallation;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.fragment.WebFragment;
import com.quarotor.events.model.Artist;
import com.quarotor.events.model.MySchedule;
import com.quarotor.events.model.Show;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The band page: its SCHEDULE, ABOUT, VIDEO and SHARE tabs, social links and push channel. */
public class BandTest extends FestivalScreens {

    /**
     * The tab host is looked up again from the current screen on each call and never cached, so it
     * follows whichever band page openBand last put on screen.
     */
    private static FragmentTabHost tabs(MenuActivity activity) {
        return (FragmentTabHost) screen(activity).getView().findViewById(android.R.id.tabhost);
    }

    /**
     * Index 0 is SCHEDULE, 1 ABOUT, 2 VIDEO and 3 SHARE, as the tests below use them; the fragment
     * returned is the one attached for the tab now current.
     */
    private static Fragment tab(MenuActivity activity, int index) {
        tabs(activity).setCurrentTab(index);
        waitUntil("the tab", () -> tabs(activity).getCurrentTab() == index);
        // The tab host attaches the tab's fragment through a pending transaction, so without this
        // flush findFragmentByTag below would not yet see it.
        screen(activity).getChildFragmentManager().executePendingTransactions();
        return screen(activity).getChildFragmentManager().findFragmentByTag(tabs(activity).getCurrentTabTag());
    }

    @Test
    public void scheduleOffersTheButtonsForASingleShowAndOnEachRowForSeveral() {
        MenuActivity activity = startWithLineup();

        // one show: its day and times, and the page's own buttons
        openBand(controller, "111");
        View schedule = tab(activity, 0).getView();
        assertEquals(Arrays.asList("Sunday,|June 13", "3:00 PM - 4:00 PM | Garden Stage", "ADD TO SCHEDULE", "SET ALERT"), texts(schedule));
        // The click writes to the store straight away, so the Show row for s12 can be read back at
        // once.
        schedule.findViewById(R.id.addToScheduleButton).performClick();
        assertEquals("ADDED TO SCHEDULE", texts(schedule.findViewById(R.id.addToScheduleButton)).get(0));
        assertTrue(realm.where(Show.class).equalTo("id", "s12").findFirst().isAddedToSchedule());

        // several shows: each row gets its buttons, and each tapped row is scheduled
        openBand(controller, "103");
        ListView rows = (ListView) tab(activity, 0).getView().findViewById(R.id.listView);
        // With more than one show, the page's own button bar is GONE and each list row carries its
        // own buttons.
        assertEquals(View.GONE, tab(activity, 0).getView().findViewById(R.id.buttonView).getVisibility());
        assertEquals(2, rows.getAdapter().getCount());
        rows.getChildAt(0).findViewById(R.id.scheduleButton).performClick();
        rows.getChildAt(1).findViewById(R.id.scheduleButton).performClick();
        // The count is 3 because MySchedule keeps the single show scheduled above for band 111,
        // plus the two rows tapped here.
        waitUntil("both shows scheduled", () -> realm.where(MySchedule.class).count() == 3);
        assertEquals(Arrays.asList("Friday,|June 11", "6:00 PM - 7:00 PM | Main Stage", "ADDED TO SCHEDULE", "SET ALERT",
                "Sunday,|June 13", "5:00 PM - 6:00 PM | River Tent", "ADDED TO SCHEDULE", "SET ALERT"), texts(rows));
        // a row drawn in the header's recycled view loses the header's height and date padding
        View recycled = rows.getAdapter().getView(1, rows.getAdapter().getView(0, null, rows), rows);
        assertEquals(rows.getAdapter().getView(1, null, rows).getLayoutParams().height, recycled.getLayoutParams().height);
        assertEquals(0, recycled.findViewById(R.id.dateLabel).getPaddingTop());

        // no shows: the page opens on ABOUT
        openBand(controller, "112");
        assertEquals("BandAboutFragment", tabs(activity).getCurrentTabTag());

        // an import drops the band from the line-up while its page is open: the page stays
        realm.beginTransaction();
        // The deletion runs inside a write transaction; idling the main looper then delivers the
        // change notifications, so the assertion sees how the open page reacts to the band being
        // gone.
        realm.where(Artist.class).equalTo("id", "112").findAll().clear();
        realm.commitTransaction();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BandAboutFragment", tabs(activity).getCurrentTabTag());
    }

    @Test
    public void theBandPageAndAnAddedShowReachEveryAnalyticsTracker() {
        MenuActivity activity = startWithLineup();
        openBand(controller, "111");
        tab(activity, 0).getView().findViewById(R.id.addToScheduleButton).performClick();

        // Each analytics hit is logged under the GAv4 tag, and only the message text is kept for
        // matching.
        List<String> hits = ShadowLog.getLogsForTag("GAv4").stream().map(log -> log.msg).collect(Collectors.toList());
        // Every one of the three tracker ids must get both hits: a screenview for the band's
        // schedule screen, and an add_to_schedule event whose action carries the show's start,
        // 2027-06-13 15:00:00, the 3:00 PM show s12 added above.
        for (String tracker : new String[]{"UA-00000000-1", "UA-00000000-2", "UA-00000000-3"}) {
            assertTrue(hits.toString(), hits.stream().anyMatch(hit ->
                    hit.endsWith("&cd=Paper Kites Club Schedule Screen, &t=screenview, &tid=" + tracker + "}")));
            assertTrue(hits.toString(), hits.stream().anyMatch(hit -> hit.endsWith(
                    "&ea=add_to_schedule_2027-06-13_15:00:00, &ec=add_to_schedule, &el=Paper Kites Club, &t=event, &tid=" + tracker + "}")));
        }
    }

    @Test
    public void aboutVideoAndShareShowTheBandAndOpeningItSubscribesToItsChannel() {
        MenuActivity activity = startWithLineup();
        // Subscribing to a channel needs a saved installation, so the band page is opened only
        // once the installation has an objectId.
        waitUntil("the broadcast channel", () -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
        openBand(controller, "101");

        // ABOUT: title, subtitle, bio, photo and credit in the web view; the social links
        WebView about = (WebView) tab(activity, 1).getView().findViewById(R.id.webView);
        // The shadow records the last HTML loaded with a base URL, so the test searches that
        // markup for each expected piece.
        String html = shadowOf(about).getLastLoadDataWithBaseURL().data;
        for (String part : new String[]{">The Night Owls</h1>", ">Indie rock from Austin</h2>",
                "<p>The Night Owls play the festival in June 2027.</p>", "PHOTO COURTESY OF: FESTIVAL PHOTO TEAM", "background-image: url(file://"}) {
            assertTrue(part, html.contains(part));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.socialWidget).getVisibility());
        assertTrue(activity.findViewById(R.id.facebookButton).isEnabled());
        // Band 101's social widget is shown with its facebook button enabled and its video button
        // disabled.
        assertFalse(activity.findViewById(R.id.videoButton).isEnabled());

        // VIDEO: the YouTube embed
        WebView video = (WebView) tab(activity, 2).getView().findViewById(R.id.webView);
        assertTrue(shadowOf(video).getLastLoadDataWithBaseURL().data
                .contains("<iframe width='100%' height='270' src='http://127.0.0.1:1337/festival/pages/video.html?artist=101'"));

        // SHARE: the band goes out through Android's share intent
        ListView share = (ListView) tab(activity, 3).getView().findViewById(R.id.listView);
        assertEquals("SHARE THE NIGHT OWLS", texts(tab(activity, 3).getView().findViewById(R.id.shareLabel)).get(0));
        // Tapping the first share item starts a chooser-style intent; the ACTION_SEND intent it
        // offers travels inside EXTRA_INTENT.
        share.performItemClick(share.getChildAt(0), 0, 0);
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out The Night Owls at "));

        // the installation is subscribed to the band's channel, here and on the server
        waitUntil("the channel", () -> {
            List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
            return channels != null && channels.contains("artist_TheNightOwls");
        });
        String id = ParseInstallation.getCurrentInstallation().getObjectId();
        // The Parse REST endpoint is polled until the saved installation lists the channel. The
        // installation is then deleted from the server.
        waitUntil("the saved channel", () -> http("GET", "/parse/classes/_Installation/" + id, null).contains("artist_TheNightOwls"));
        http("DELETE", "/parse/classes/_Installation/" + id, null);

        // a social link opens in the app's web page
        activity.findViewById(R.id.facebookButton).performClick();
        // The facebook button replaces the current screen with a WebFragment and sets webViewURL
        // to the artist page with link=facebook.
        waitUntil("the web page", () -> screen(activity) instanceof WebFragment);
        assertEquals("http://127.0.0.1:1337/festival/pages/artist.html?artist=101&link=facebook", activity.webViewURL);
    }
}
