/*
 * Drives the line-up search from one end to the other. The Lineup screen of MenuActivity starts
 * SearchActivity for a result. The test builds that activity from the captured intent, filters its
 * list and sends its result back to MenuActivity by hand. MenuActivity then opens the BandFragment
 * for the picked artist.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.SearchView;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.activity.SearchActivity;
import com.quarotor.events.fragment.BandFragment;
import com.quarotor.events.fragment.LineupFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** The line-up's search: SearchActivity and the band MenuActivity opens from its pick. */
public class SearchTest extends FestivalScreens {

    @Test
    public void searchFiltersArtistsByTitleAndOpensThePickedBand() {
        MenuActivity activity = startWithLineup();
        tapMenu(activity, "Lineup");
        // The search button sits in a LineupFragment nested in the current screen, found by its
        // tag.
        LineupFragment lineup = (LineupFragment) screen(activity).getChildFragmentManager().findFragmentByTag("LineupFragment");
        lineup.getView().findViewById(R.id.searchButton).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), started.intent.getComponent().getClassName());
        // Robolectric records the start without running it, so SearchActivity is built from the
        // captured intent.
        ActivityController<SearchActivity> searchController = Robolectric.buildActivity(SearchActivity.class, started.intent).setup();
        SearchActivity search = searchController.get();
        ListView list = (ListView) search.findViewById(R.id.listView);
        // Unfiltered, the list holds 12 rows.
        assertEquals(12, list.getAdapter().getCount());

        // typing filters by title, whatever the case, and lists each artist's shows
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("COAST", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Amber Coast", "Friday 6:00 PM Main Stage, Sunday 5:00 PM River Tent"), texts(list));
        // a data change (an import, a beacon alert) keeps the typed filter
        realm.beginTransaction();
        realm.commitTransaction();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        // picking it returns to MenuActivity, which opens the band
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(search.isFinishing());
        // The finished search's result code and intent are handed back to MenuActivity as the
        // platform would.
        shadowOf(activity).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The search activity is torn down before waiting for the band page.
        searchController.pause().stop().destroy();
        waitUntil("the band page", () -> screen(activity) instanceof BandFragment);
        // The picked artist's id is read from a static field on BandFragment.
        assertEquals("103", BandFragment.bandId);
        assertEquals("AMBER COAST", texts(activity.findViewById(R.id.title)).get(0));
    }
}
