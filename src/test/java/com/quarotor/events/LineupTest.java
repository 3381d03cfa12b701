/*
 * Covers the Lineup / My Schedule screen inside MenuActivity: a push deep link onto the WHEN day,
 * the remembered tab, the A-Z list with its sponsor row, WHEN and WHERE with adding shows to the
 * schedule, and an empty line-up showing its promos. lineup() and list() look up the child
 * fragment tagged "LineupFragment" and its list again on every call, so after tab switches, menu
 * taps or back navigation they return whatever is attached at that moment. State is checked and
 * edited through the inherited realm field, and a delayed WHERE button update is left to run after
 * the app closes.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.fragment.BandFragment;
import com.quarotor.events.fragment.LineupFragment;
import com.quarotor.events.fragment.LineupMyScheduleFragment;
import com.quarotor.events.fragment.MyScheduleFragment;
import com.quarotor.events.fragment.WebFragment;
import com.quarotor.events.model.Artist;
import com.quarotor.events.model.LineupPromo;
import com.quarotor.events.model.MySchedule;
import com.quarotor.events.model.Show;
import com.quarotor.events.model.Sponsorship;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The Lineup / My Schedule screen and the line-up's A-Z, WHEN and WHERE lists. */
public class LineupTest extends FestivalScreens {

    private static LineupFragment lineup(MenuActivity activity) {
        // Returns null while no child fragment carries the tag, which is why callers wait for a
        // non-null lineup after navigation.
        return (LineupFragment) screen(activity).getChildFragmentManager().findFragmentByTag("LineupFragment");
    }

    private static StickyListHeadersListView list(MenuActivity activity) {
        return (StickyListHeadersListView) lineup(activity).getView().findViewById(R.id.listView);
    }

    @Test
    public void deepLinkOpensTheLineupOnItsTabAndTheMenuReturnsToTheLastTab() {
        MenuActivity activity = startWithLineup();

        // a push with app://when/1 opens WHEN on its second day
        controller.newIntent(new Intent(activity, MenuActivity.class).putExtra("com.parse.Data", "{\"url\":\"app://when/1\"}"));
        waitUntil("the deep link", () -> screen(activity) instanceof LineupMyScheduleFragment && lineup(activity) != null);
        FragmentTabHost tabs = (FragmentTabHost) screen(activity).getView().findViewById(android.R.id.tabhost);
        assertEquals("LineupFragment", tabs.getCurrentTabTag());
        assertTrue(lineup(activity).getView().findViewById(R.id.whenButton).isSelected());
        // Both conditions are needed: the first visible row may not be a Show yet while the list
        // is scrolling to the day.
        waitUntil("the jump to the day", () -> ((Show) list(activity).getItemAtPosition(list(activity).getFirstVisiblePosition())) != null
                && "2027-06-12".equals(((Show) list(activity).getItemAtPosition(list(activity).getFirstVisiblePosition())).getDateStart()));

        // MY SCHEDULE tab, then the menu's Lineup opens on that tab again
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        waitUntil("the My Schedule tab", () -> screen(activity).getChildFragmentManager().findFragmentByTag("MySchedule") != null);
        assertEquals("MY SCHEDULE", ((android.widget.TextView) activity.findViewById(R.id.title)).getText().toString());
        tapMenu(activity, "Lineup");
        // Looked up again, because tapping the menu rebuilds the screen and the old tab host is no
        // longer shown.
        FragmentTabHost reopened = (FragmentTabHost) screen(activity).getView().findViewById(android.R.id.tabhost);
        assertEquals("MySchedule", reopened.getCurrentTabTag());
        assertTrue(screen(activity).getChildFragmentManager().findFragmentByTag("MySchedule") instanceof MyScheduleFragment);
    }

    @Test
    public void aToZListsArtistsUnderLetterHeadersBelowTheSponsorRow() {
        MenuActivity activity = startWithLineup();
        // Exactly one a-z sponsor must be stored before the list opens, because the 13 rows
        // counted below include it.
        waitUntil("the sponsors", () -> realm.where(Sponsorship.class).equalTo("location", "a-z").count() == 1);
        tapMenu(activity, "Lineup");
        lineup(activity).getView().findViewById(R.id.aToZButton).performClick();
        StickyListHeadersListView list = list(activity);
        waitUntil("the sponsor row", () -> list.getAdapter().getCount() == 13);

        // row 0 is the sponsor without a title or letter, then the artists under their letters
        assertEquals(list.getAdapter().getHeaderId(0), 0);
        assertEquals("#", texts(list.getAdapter().getHeaderView(1, null, list)).get(0));
        assertEquals("A", texts(list.getAdapter().getHeaderView(2, null, list)).get(0));
        // The sponsor row adds no text, so the first four strings are the two artists' titles and
        // their letter headers.
        assertEquals(java.util.Arrays.asList("99 Lanterns", "#", "Amber Coast", "A"), texts(list).subList(0, 4));
        assertEquals("Amber Coast", ((Artist) list.getItemAtPosition(2)).getTitle());
        assertNotNull(list.getItemAtPosition(12));

        // the sponsor row opens its click-through page; an artist row opens the band
        list.getWrappedList().performItemClick(null, 0, 0);
        waitUntil("the sponsor page", () -> screen(activity) instanceof WebFragment);
        assertEquals("http://127.0.0.1:1337/festival/pages/playlist.html", activity.webViewURL);
        activity.onBackPressed();
        // After back the list is rebuilt, so it is fetched again and its count rechecked before
        // the next click.
        waitUntil("the line-up again", () -> lineup(activity) != null && list(activity).getAdapter().getCount() == 13);
        // Position 2 is Amber Coast, whose band id is 103 and whose title shows in capitals.
        list(activity).getWrappedList().performItemClick(null, 2, 2);
        waitUntil("the band page", () -> screen(activity) instanceof BandFragment);
        assertEquals("103", BandFragment.bandId);
        assertEquals("AMBER COAST", ((android.widget.TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void whenAndWhereListShowsUnderDayAndVenueHeadersAndAddEachTappedShowToTheSchedule() {
        MenuActivity activity = startWithLineup();
        tapMenu(activity, "Lineup");
        lineup(activity).getView().findViewById(R.id.whenButton).performClick();
        StickyListHeadersListView list = list(activity);

        // WHEN: a button per day, each show under its day, after-midnight shows ending their night
        assertEquals(java.util.Arrays.asList("FRIDAY|JUN 11", "SATURDAY|JUN 12", "SUNDAY|JUN 13"),
                texts(lineup(activity).getView().findViewById(R.id.subNavButtonsView)));
        // Fifteen rows, one per show, because the header rows are not counted in the adapter.
        assertEquals(15, list.getAdapter().getCount());
        assertEquals("Friday|Jun 11", texts(list.getAdapter().getHeaderView(0, null, list)).get(0));
        assertEquals("Delta Youth", ((Show) list.getItemAtPosition(4)).getArtistTitle());
        // Row 4 shares row 0's header id, so an after-midnight show stays under Friday with the
        // rest of that night.
        assertEquals(list.getAdapter().getHeaderId(0), list.getAdapter().getHeaderId(4));
        assertEquals("Saturday|Jun 12", texts(list.getAdapter().getHeaderView(5, null, list)).get(0));

        // tapping ADD TO SCHEDULE on two rows schedules both
        list.getAdapter().getView(0, null, list.getWrappedList()).findViewById(R.id.addButton).performClick();
        list.getAdapter().getView(1, null, list.getWrappedList()).findViewById(R.id.addButton).performClick();
        waitUntil("both scheduled", () -> realm.where(MySchedule.class).count() == 2);
        // Built again after the change, because the earlier row view keeps its old label.
        Button added = (Button) list(activity).getAdapter().getView(1, null, list(activity).getWrappedList()).findViewById(R.id.addButton);
        assertEquals("REMOVE FROM SCHEDULE", added.getText().toString());
        assertTrue(realm.where(Show.class).equalTo("id", "s01").findFirst().isAddedToSchedule());
        assertTrue(realm.where(Show.class).equalTo("id", "s02").findFirst().isAddedToSchedule());

        // WHERE: a button per venue and each show under its venue, also when two venues share an
        // initial (the River Tent's shows moved to the Meadow Tent)
        realm.beginTransaction();
        for (Show show : realm.where(Show.class).equalTo("venueTitle", "River Tent").findAll()) {
            show.setVenueTitle("Meadow Tent");
        }
        realm.commitTransaction();
        lineup(activity).getView().findViewById(R.id.whereButton).performClick();
        StickyListHeadersListView where = list(activity);
        assertEquals(java.util.Arrays.asList("GARDEN STAGE", "MAIN STAGE", "MEADOW TENT"),
                texts(lineup(activity).getView().findViewById(R.id.subNavButtonsView)));
        assertEquals("Garden Stage", texts(where.getAdapter().getHeaderView(0, null, where)).get(0));
        assertEquals("Main Stage", texts(where.getAdapter().getHeaderView(4, null, where)).get(0));
        assertEquals("Main Stage", ((Show) where.getItemAtPosition(4)).getVenueTitle());
        // The last row, which falls under the last venue button, MEADOW TENT.
        int meadow = where.getAdapter().getCount() - 1;
        assertEquals("Meadow Tent", ((Show) where.getItemAtPosition(meadow)).getVenueTitle());
        // Two venues with the same initial must still get different header ids.
        assertNotEquals(where.getAdapter().getHeaderId(4), where.getAdapter().getHeaderId(meadow));

        // tapping a show opens its band
        where.getWrappedList().performItemClick(null, 4, 4);
        waitUntil("the band page", () -> screen(activity) instanceof BandFragment);
        assertEquals("103", BandFragment.bandId);

        // back on WHERE, a venue tapped just before the app is left: its delayed button update finds
        // the lineup detached
        activity.onBackPressed();
        waitUntil("the line-up again", () -> lineup(activity) != null && lineup(activity).getView() != null);
        assertTrue(lineup(activity).getView().findViewById(R.id.whereButton).isSelected());
        ((ViewGroup) lineup(activity).getView().findViewById(R.id.subNavButtonsView)).getChildAt(2).performClick(); // MAIN STAGE, after a divider
        closeApp();
        controller = null;
        // Gives the delayed button update time to run after the app has closed; nothing is
        // asserted afterwards, so the test fails here only if that update throws.
        runFor(300);
    }

    @Test
    public void withoutShowsWhenShowsThePlaceholderAndTheLineupPromos() {
        // the line-up was imported before and hasn't changed since, so no shows arrive
        RuntimeEnvironment.getApplication().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE).edit()
                .putString("1.0.0", "1").putString("lastModifiedDate", "2026-12-01 12:00:00").commit();
        // Built by hand instead of through startWithLineup, so the preferences above hold when the
        // activity starts.
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity activity = controller.get();
        realm = Realm.getDefaultInstance();
        // Promos still arrive although shows do not; three are needed for the rows below.
        waitUntil("the promos", () -> realm.where(LineupPromo.class).count() == 3);
        tapMenu(activity, "Lineup");
        lineup(activity).getView().findViewById(R.id.whenButton).performClick();
        StickyListHeadersListView list = list(activity);

        assertEquals(0, realm.where(Show.class).count());
        // With no shows there are no day buttons, so the sub-navigation is hidden.
        assertEquals(View.GONE, lineup(activity).getView().findViewById(R.id.subNavView).getVisibility());
        // One placeholder row plus the three promos.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(java.util.Arrays.asList("No shows scheduled yet.", "Get your tickets now", "Why don't you...",
                "Blue Harbor \u2013 on the River Tent"), texts(list));

        // a promo opens its link
        list.getWrappedList().performItemClick(null, 1, 1);
        waitUntil("the tickets page", () -> screen(activity) instanceof WebFragment);
        assertEquals("http://127.0.0.1:1337/festival/pages/tickets.html", activity.webViewURL);
    }
}
