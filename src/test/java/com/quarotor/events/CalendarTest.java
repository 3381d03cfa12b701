/*
 * Checks the calendar screen, which lists the events of the festival's iCalendar feed.
 * openCalendar opens the screen from the side menu and waits until the adapter holds the feed's 5
 * events. The helper shown inflates a fresh row and returns a field's text only while it is
 * visible, so a hidden field reads as null. One test pins the default time zone so the formatted
 * times are fixed, and restores it afterwards. The other runs the fragment's private download task
 * by reflection on a feed the server lacks.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.fragment.CalendarFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;
import java.util.TimeZone;

/** The calendar screen: the festival's iCalendar feed as a list. */
public class CalendarTest extends AppSandbox {

    private MenuActivity openCalendar() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        tapMenu(activity, "Calendar");
        // The feed arrives asynchronously, so the wait is on the row count and not on the menu
        // tap.
        waitUntil("the calendar feed", () -> list(activity).getAdapter().getCount() == 5);
        return activity;
    }

    private static ListView list(MenuActivity activity) {
        return (ListView) screen(activity).getView().findViewById(R.id.listView);
    }

    /** The text a row shows in the given view, or null when the row hides it. */
    private static String shown(ListView list, int position, int view) {
        // A null convertView makes the adapter inflate a new row, so no state from another row can
        // carry over.
        TextView text = (TextView) list.getAdapter().getView(position, null, list).findViewById(view);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void listsTheEventsHidingWhatEachLacks() {
        TimeZone zone = TimeZone.getDefault();
        // The dates are formatted in the default zone; the finally block restores the previous
        // zone whatever the outcome.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            MenuActivity activity = openCalendar();
            ListView list = list(activity);
            assertEquals("CALENDAR", title(activity));
            assertEquals(View.GONE, screen(activity).getView().findViewById(R.id.progressBar).getVisibility());

            assertEquals("Opening night", shown(list, 1, R.id.title));
            assertEquals("Main Stage", shown(list, 1, R.id.location));
            // An event that runs past midnight shows both its start and end dates.
            assertEquals("Jun 11, 2027, 4:00 PM - Jun 12, 2027, 12:00 AM", shown(list, 1, R.id.date));
            // the ticket sale has no place and no end
            assertEquals("Ticket sale opens", shown(list, 0, R.id.title));
            assertEquals(null, shown(list, 0, R.id.location));
            assertEquals(null, shown(list, 0, R.id.date));
            // the yoga class has no place
            assertEquals("Morning yoga", shown(list, 2, R.id.title));
            assertEquals(null, shown(list, 2, R.id.location));
            assertEquals("Jun 12, 2027, 10:00 AM - Jun 12, 2027, 11:00 AM", shown(list, 2, R.id.date));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFeedThatCannotBeReadLeavesAnEmptyList() throws Exception {
        MenuActivity activity = openCalendar();

        // the screen's own download task, on a feed the server does not have (it reads calendar_url)
        CalendarFragment fragment = (CalendarFragment) screen(activity);
        // AsyncCalendarData is an inner class, so its constructor takes the enclosing
        // CalendarFragment as its parameter.
        Constructor<?> task = Class.forName(CalendarFragment.class.getName() + "$AsyncCalendarData")
                .getDeclaredConstructor(CalendarFragment.class);
        task.setAccessible(true);
        ((AsyncTask<String, Void, ?>) task.newInstance(fragment)).execute(SERVER + "/festival/test/missing.ics");

        // A feed that cannot be read leaves an empty list with its progress bar hidden, and the
        // activity keeps running.
        waitUntil("the empty list", () -> list(activity).getAdapter().getCount() == 0);
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.progressBar).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
