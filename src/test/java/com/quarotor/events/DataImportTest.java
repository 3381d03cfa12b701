/*
 * Tests WebService's feed imports into Realm, and Show's schedule and alert helpers, against the
 * local server. launch starts MenuActivity, whose start queues the import AsyncTasks;
 * waitForImports then drains AsyncTask's serial executor twice, so that tasks queued by the first
 * round finish too. runImport builds one of WebService's private task classes by reflection and
 * runs it on a variant feed URL, so tests can feed it broken or altered data. The realm field is
 * opened before each test and shared by the lookup helpers show, artist and renameArtist.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.model.Alert;
import com.quarotor.events.model.Artist;
import com.quarotor.events.model.Discovery;
import com.quarotor.events.model.FestivalInfoMenu;
import com.quarotor.events.model.LineupPromo;
import com.quarotor.events.model.MySchedule;
import com.quarotor.events.model.Show;
import com.quarotor.events.model.SocialLink;
import com.quarotor.events.model.Sponsorship;
import com.quarotor.events.model.Venue;
import com.quarotor.events.model.WebService;
import com.quarotor.events.utility.Utility;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import io.realm.Realm;
import io.realm.RealmResults;

/** The feed imports into the local store (WebService) and the schedule and alert helpers of Show. */
public class DataImportTest extends AppSandbox {

    /**
     * This is the test thread's default Realm instance. Every query and write in this class goes
     * through it.
     */
    private Realm realm;
    private ActivityController<MenuActivity> menu;
    private MenuActivity activity;

    @Before
    public void openRealm() {
        realm = Realm.getDefaultInstance();
    }

    /** Starts the menu screen, whose start runs the line-up and sponsorship imports, and lets them land. */
    private void launch() {
        menu = Robolectric.buildActivity(MenuActivity.class).setup();
        activity = menu.get();
        waitForImports();
    }

    /** Waits until the AsyncTasks queued so far, and those they queue, have run (AsyncTask runs them one at a time). */
    static void waitForImports() {
        // A marker runs only after every task queued before it, since the executor is serial. A
        // task that queues another while running puts it behind the first marker, so the second
        // round's marker waits for that one as well.
        for (int round = 0; round < 2; round++) {
            AtomicBoolean ran = new AtomicBoolean();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> ran.set(true));
            waitUntil("the queued imports", ran::get);
        }
    }

    /** Runs one of WebService's private import tasks on a variant feed (the app reads each URL from strings.xml). */
    @SuppressWarnings("unchecked")
    private void runImport(String task, String url) throws Exception {
        // For example, task "AsyncLineupData" resolves to WebService$AsyncLineupData; being an
        // inner class, its constructor takes the WebService singleton as its enclosing instance.
        Constructor<?> constructor = Class.forName(WebService.class.getName() + "$" + task)
                .getDeclaredConstructor(WebService.class);
        constructor.setAccessible(true);
        ((AsyncTask<String, Void, List<String>>) constructor.newInstance(WebService.getInstance(activity)))
                .execute(url);
        waitForImports();
    }

    private Show show(String id) {
        return realm.where(Show.class).equalTo("id", id).findFirst();
    }

    private Artist artist(String id) {
        return realm.where(Artist.class).equalTo("id", id).findFirst();
    }

    /**
     * Writes need a transaction. The changed title acts as a marker, showing whether a later
     * import overwrote the artist.
     */
    private void renameArtist(String id, String title) {
        realm.beginTransaction();
        artist(id).setTitle(title);
        realm.commitTransaction();
    }

    @Test
    public void firstLaunchImportsTheLineup() {
        launch();

        Artist owls = artist("101");
        assertEquals("The Night Owls", owls.getTitle());
        // The alphabet is the title's first letter, "N" for "The Night Owls"; artist 102 files
        // under "#".
        assertEquals("N", owls.getAlphabet());
        assertEquals("#", artist("102").getAlphabet());
        RealmResults<SocialLink> links = realm.where(SocialLink.class).equalTo("artistId", "101").findAll();
        assertEquals(4, links.size());
        assertNull(links.get(0).getEmbed());
        // Only the fourth link carries an embed, a protocol-relative URL; the first has none.
        assertEquals("//127.0.0.1:1337/festival/pages/video.html?artist=101", links.get(3).getEmbed());
        assertEquals(3, realm.where(Venue.class).count());
        assertEquals(15, realm.where(Show.class).count());

        assertSame(owls, show("s04").getArtist());
        assertEquals("Main Stage", show("s04").getVenueTitle());
        // Delta Youth plays at 01:00 on the 12th: the night of the 11th
        assertEquals("2027-06-11", show("s05").getDateStart());
        assertEquals("2027-06-12", show("s06").getDateStart());
        assertTrue(realm.where(FestivalInfoMenu.class).findFirst().getJsonData().contains("Getting There"));
    }

    @Test
    public void reimportKeepsScheduleAndAlertsAndDropsEntriesOfGoneShows() {
        launch();
        Show.addToSchedule("s04", activity);
        // Show s04 is scheduled, and s06 gets an alert set 15 minutes ahead.
        Show.setAlert("s06", 15, activity);
        realm.beginTransaction();
        realm.createObject(MySchedule.class).setShowId("s99"); // a show the line-up has since dropped
        realm.commitTransaction();
        Show before = show("s04");

        WebService.getInstance(activity).downloadAndImportLineupData();
        waitForImports();

        // The import replaced the Show row, so the flags seen on the new row were restored by the
        // import itself. The single remaining MySchedule row shows that the entry for s99 was
        // dropped.
        assertNotSame(before, show("s04"));
        assertTrue(show("s04").isAddedToSchedule());
        assertTrue(show("s06").isAlertSet());
        assertFalse(show("s06").isAddedToSchedule());
        RealmResults<MySchedule> schedule = realm.where(MySchedule.class).findAll();
        assertEquals(1, schedule.size());
        assertEquals("s04", schedule.get(0).getShowId());
    }

    @Test
    public void laterLaunchesImportOnlyWhenLastModifiedChanged() {
        launch();
        SharedPreferences prefs = activity.getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);

        // With the stored date equal to the server's, the resume starts no import and the rename
        // survives. With the older date set below, the resume re-imports, which restores the title
        // and stores the server's date.
        prefs.edit().putString("lastModifiedDate", "2026-12-01 12:00:00").commit(); // the server's date
        renameArtist("101", "Renamed");
        menu.pause().resume();
        waitForImports();
        assertEquals("Renamed", artist("101").getTitle());

        prefs.edit().putString("lastModifiedDate", "2026-11-01 12:00:00").commit();
        menu.pause().resume();
        waitForImports();
        assertEquals("The Night Owls", artist("101").getTitle());
        assertEquals("2026-12-01 12:00:00", prefs.getString("lastModifiedDate", null));
    }

    @Test
    public void discoveryImportsArticlesAndPromosAsPlainText() {
        launch(); // the home screen imports the discovery feed

        assertEquals(6, realm.where(Discovery.class).count());
        assertEquals("Festival 2027 lineup is here", realm.where(Discovery.class).findFirst().getTitle());
        List<String> promos = new ArrayList<String>();
        for (LineupPromo promo : realm.where(LineupPromo.class).findAll()) {
            promos.add(promo.getTitle());
        }
        // The titles are compared as plain characters: an en dash and a bare ampersand.
        assertEquals(List.of("Get your tickets now", "Blue Harbor \u2013 on the River Tent", "Stages & venues"), promos);
        assertTrue(screenShows(activity.getWindow().getDecorView(), "Don\u2019t miss The Night Owls"));
    }

    @Test
    public void sponsorshipImportTagsAdsAndImpressionsCarryATimestamp() throws Exception {
        launch();

        assertEquals(4, realm.where(Sponsorship.class).count());
        Sponsorship drink = Utility.chooseRandomSponsorForLocation("alerts", realm);
        assertEquals("Drink", drink.getName());
        assertEquals("http://127.0.0.1:1337/festival/impressions/alerts-drink.png", drink.getImpression());
        // A location that no sponsor is tagged for yields null.
        assertNull(Utility.chooseRandomSponsorForLocation("nowhere", realm));

        // Port 0 lets the system pick a free port, which is read back through getAddress. The
        // handler answers 200 with no body (-1) and records each request's method and URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        });
        server.start();
        try {
            long sent = System.currentTimeMillis();
            WebService.getInstance(activity).sponsorshipImpression(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/impressions/alerts-drink.png");
            waitUntil("the impression", () -> !requests.isEmpty());
            String request = requests.get(0);
            assertTrue(request, request.matches("GET /impressions/alerts-drink\\.png\\?timestamp=\\d+"));
            // The digits after '=' must fall between the time just before the call and now, which
            // shows the timestamp is in epoch milliseconds taken at send time.
            long timestamp = Long.parseLong(request.substring(request.indexOf('=') + 1));
            assertTrue(timestamp >= sent && timestamp <= System.currentTimeMillis());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void removingTheAlertOfAnAfterMidnightShowCancelsItsAlarm() throws Exception {
        launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        // stored under the 11th, Delta Youth plays at 01:00 on the 12th: removeAlert works out that time too
        Show.setAlert("s05", 15, activity);
        // Show s05 is stored under the 11th, but its alarm is set for the night of the 12th.
        // removeAlert must reach that same alarm, leaving no alarm and no Alert row.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Show.removeAlert("s05", activity);
        assertFalse(show("s05").isAlertSet());
        assertEquals(0, realm.where(Alert.class).count());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void lineupFeedMissingAKeyLeavesTheStoreAsItWas() throws Exception {
        launch();

        // The variant feed lacks a key, so the import stores nothing. The counts stay at 12
        // artists and 15 shows, no artist 900 exists, and the info menu is kept.
        runImport("AsyncLineupData", SERVER + "/festival/test/appdata-no-venues.json");
        assertEquals(12, realm.where(Artist.class).count());
        assertNull(artist("900"));
        assertEquals(15, realm.where(Show.class).count());
        assertTrue(realm.where(FestivalInfoMenu.class).findFirst().getJsonData().contains("Getting There"));

        // a last-modified answer without its date starts no import
        renameArtist("101", "Renamed");
        runImport("AsyncLastModifiedData", SERVER + "/festival/test/lastmodified-no-date.json");
        assertEquals("Renamed", artist("101").getTitle());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void discoveryAndSponsorshipFeedsMissingAKeyKeepWhatWasCommitted() throws Exception {
        launch();

        // each discovery section commits alone: the first lands, the broken second keeps the old promos
        runImport("AsyncDiscoveryData", SERVER + "/festival/test/discovery-promo-no-title.json");
        // The first section's import replaced the articles with the one titled "Only & new". The
        // promo section lacks a title, so the 3 promos from before remain.
        assertEquals(1, realm.where(Discovery.class).count());
        assertEquals("Only & new", realm.where(Discovery.class).findFirst().getTitle());
        assertEquals(3, realm.where(LineupPromo.class).count());

        // the sponsorship import stops at the group without a location and keeps the sponsors it had
        runImport("AsyncSponsorshipData", SERVER + "/festival/test/sponsorship-no-location.json");
        // The count stays at 4 and "Test Soda" is absent: nothing from the broken feed was kept.
        assertEquals(4, realm.where(Sponsorship.class).count());
        assertNull(realm.where(Sponsorship.class).equalTo("name", "Test Soda").findFirst());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anAfterMidnightShowOnNewYearsDayIsStoredUnderNewYearsEve() throws Exception {
        launch();
        JSONObject feed = new JSONObject(http("GET", "/festival/appdata.json", null));
        // Index 4 of the shows array is s05 at 01:00. After the import, the night before
        // 2027-01-01 crosses the year boundary and is stored as 2026-12-31.
        feed.getJSONArray("shows").getJSONObject(4).put("dateStart", "2027-01-01"); // s05 at 01:00

        runImport("AsyncLineupData", serve(feed.toString()));
        assertEquals("2026-12-31", show("s05").getDateStart());
    }

    /**
     * A depth-first search that returns true at the first visible TextView whose text matches. Any
     * view that is not VISIBLE ends the search of its subtree, so text under a hidden or invisible
     * parent never counts.
     */
    static boolean screenShows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // contentEquals compares by characters, so a styled CharSequence from getText still
        // matches a plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (screenShows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
