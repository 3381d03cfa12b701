/*
 * Walks the festival info menu that MenuActivity builds from the line-up feed's nav. It opens the
 * menu from the side menu and checks its rows, taps into a sub-menu, then taps a link that opens
 * in a WebFragment. list asserts that FestivalInfoFragment is showing before it returns its
 * ListView. rowTitles renders every adapter row to read its title and check which rows show the
 * arrow; in the top menu only row 1 has one, and that is the row that opens a sub-menu.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.fragment.FestivalInfoFragment;
import com.quarotor.events.fragment.WebFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The festival info menu, built from the line-up feed's nav. */
public class FestivalInfoTest extends AppSandbox {

    @Test
    public void menuFromTheImportedNavOpensSubMenusAndLinks() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        DataImportTest.waitForImports(); // the line-up import brings the menu

        tapMenu(activity, "Festival Info");
        assertEquals("FESTIVAL INFO", title(activity));
        ListView list = list(activity);
        assertEquals(List.of("About the Festival", "Getting There", "Lineup", "Schedule: Saturday", "Get Tickets",
                "Scavenger Hunt", "Festival Website", "Ask a Question"), rowTitles(list, List.of(1)));

        // Position 1 is Getting There, and idling the looper lets the sub-menu replace the list's
        // rows.
        list.performItemClick(null, 1, 1); // Getting There: a sub-menu
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GETTING THERE", title(activity));
        // An empty arrow list means none of the sub-menu rows shows an arrow.
        assertEquals(List.of("Parking", "Shuttles", "Festival Map"), rowTitles(list(activity), List.of()));

        list(activity).performItemClick(null, 0, 0); // Parking: a link
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity) instanceof WebFragment);
        assertEquals("PARKING", title(activity));
        // The link's url, with its section query, is read from the activity's webViewURL field.
        assertEquals(SERVER + "/festival/pages/info.html?section=parking", activity.webViewURL);
    }

    private static ListView list(MenuActivity activity) {
        assertTrue(screen(activity) instanceof FestivalInfoFragment);
        return (ListView) screen(activity).getView().findViewById(R.id.listView);
    }

    /** The rows' titles as the adapter draws them; only the rows at withArrow show an arrow. */
    private static List<String> rowTitles(ListView list, List<Integer> withArrow) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter inflate a fresh row for every position, so
            // each row is checked even if the ListView never laid it out.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals("arrow of row " + i, withArrow.contains(i) ? View.VISIBLE : View.GONE,
                    row.findViewById(R.id.arrow).getVisibility());
        }
        return titles;
    }
}
