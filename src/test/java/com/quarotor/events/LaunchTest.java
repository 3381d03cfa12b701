/*
 * Drives the app's launch through Robolectric in two tests. The first test checks a first launch:
 * the logo is centred, there is no sponsor, the splash starts MenuActivity on Home at the
 * four-second mark, and back from Home finishes the app. The second test runs MenuActivity first
 * so that an "app-loading" Sponsorship is in Realm. A second splash must then show that sponsor,
 * request its impression image and move the logo up. Requests are seen through a JDK-wide
 * ResponseCache that watchRequests installs, and the @After method removes it again.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.activity.SplashActivity;
import com.quarotor.events.fragment.HomeFragment;
import com.quarotor.events.model.Sponsorship;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.realm.Realm;

/** The launch: splash, then the menu screen on Home; the splash sponsor once sponsors are stored. */
public class LaunchTest extends AppSandbox {

    @After
    public void stopWatchingRequests() {
        // ResponseCache's default is static for the whole JVM, so without this reset the hook from
        // one test would keep collecting URIs during every later test.
        ResponseCache.setDefault(null);
    }

    @Test
    public void splashOpensHomeAfterFourSecondsAndBackFromHomeClosesTheApp() {
        // Read before setup() so that the idles below can measure from creation and not from the
        // end of setup, which may itself advance the looper clock.
        long created = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing imported yet, so no sponsor: the logo alone, centred.
        ImageView logo = splash.findViewById(R.id.logoImageView);
        // RelativeLayout.TRUE is -1, the value a verb-only rule holds when it is set.
        assertEquals(RelativeLayout.TRUE,
                ((RelativeLayout.LayoutParams) logo.getLayoutParams()).getRules()[RelativeLayout.CENTER_VERTICAL]);
        assertNull(((ImageView) splash.findViewById(R.id.sponsorImageView)).getDrawable());

        // Showing the splash runs its 1 s fade-in on the looper's clock; the 4 s count from onCreate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 3900 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Now at created + 4100, so the start must fall inside this 200 ms window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // getNextStartedActivity also removes the intent it returns, so each started activity is
        // read once.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the splash's own intent, so any extras the splash put on it reach the menu.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
        assertTrue(menu.getSupportFragmentManager().findFragmentByTag("fragment") instanceof HomeFragment);
        ListView list = menu.findViewById(R.id.listView);
        // More than one row is required, so a list holding a single entry does not pass.
        waitUntil("the discovery articles", () -> list.getAdapter().getCount() > 1);

        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void secondLaunchShowsTheAppLoadingSponsorAndSendsItsImpression() {
        // The first launch imports the sponsorship feed into the local store.
        Robolectric.buildActivity(MenuActivity.class).setup();
        // The second splash is built only after this, so it finds the stored sponsor.
        waitUntil("the sponsors", () -> Realm.getDefaultInstance().where(Sponsorship.class)
                .equalTo("location", "app-loading").findAll().size() > 0);
        // Installed after the first launch, so its requests are not recorded.
        List<URI> requested = watchRequests();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView sponsor = splash.findViewById(R.id.sponsorImageView);
        waitUntil("the sponsor image", () -> sponsor.getDrawable() != null);
        // A prefix match, because the timestamp value in the query changes on every run.
        waitUntil("the impression", () -> requested.stream().anyMatch(uri -> uri.toString()
                .startsWith(SERVER + "/festival/impressions/app-loading.png?timestamp=")));
        ImageView logo = splash.findViewById(R.id.logoImageView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        // 0 means the centring rule was removed, where the first test saw -1; the logo instead
        // sits 150 px below the top.
        assertEquals(0, params.getRules()[RelativeLayout.CENTER_VERTICAL]);
        assertEquals(150, params.topMargin);
    }

    /** Records the URL of each HTTP request the app makes, through the JDK's response cache hook. */
    private static List<URI> watchRequests() {
        // Thread-safe, because get() may be called on the app's network threads while the test's
        // lambdas stream over the list.
        List<URI> requested = new CopyOnWriteArrayList<>();
        // URL connections that consult ResponseCache call get() before each request, so only
        // clients that use this hook are recorded.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                requested.add(uri);
                // A null response is a cache miss, so the real request still goes ahead.
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) throws IOException {
                // Returning null stores nothing, so no response is ever served from this cache.
                return null;
            }
        });
        return requested;
    }
}
