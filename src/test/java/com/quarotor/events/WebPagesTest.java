/*
 * Opens the Info entry on MenuActivity, recreates the activity as a configuration change would,
 * and checks that the rebuilt activity shows a WebFragment again, titled INFO, whose WebView last
 * loaded R.string.info_url.
 */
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

/** A side-menu web page, shown in WebFragment, and its return after recreation. */
public class WebPagesTest extends AppSandbox {

    @Test
    public void aWebPageComesBackAfterRecreation() {
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        tapMenu(controller.get(), "Info");

        controller.recreate();
        // Idles the main looper so work the recreated activity posted has run before it is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        MenuActivity recreated = controller.get();
        assertTrue(screen(recreated) instanceof WebFragment);
        assertEquals("INFO", title(recreated));
        assertEquals(recreated.getString(R.string.info_url),
                shadowOf((WebView) recreated.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
