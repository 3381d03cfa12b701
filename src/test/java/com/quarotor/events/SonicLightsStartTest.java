/*
 * Checks SonicLights started from the menu screen in socket mode. Within the campaign dates the
 * app connects once to the control server, and the first code sent there starts
 * SonicLightsActivity with that code. Outside the dates nothing listens, connects or starts. The
 * second test rewrites the campaign's dates on the server and restores them in a finally block, so
 * the original dates come back even when an assertion fails.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quarotor.events.soniclights.SonicLights;
import com.quarotor.events.soniclights.SonicLightsActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

/**
 * SonicLights from the menu screen: it listens while the campaign window is open and opens the
 * light show at the first code from the control server.
 */
public class SonicLightsStartTest extends SonicLightsScreens {

    @Test
    public void theFirstCodeOpensTheLightShow() {
        openMenu();
        // The setting reads 0 here; -1 would mean it was never written.
        assertEquals(0, prefs().getInt("sonicLightsBeacons", -1));
        waitUntil("a connection to the control server", () -> connections() == 1);
        assertEquals(SonicLights.signalMode.socketMode, SonicLights.sharedSonicLights().mode);
        assertTrue(SonicLights.sharedSonicLights().listening);

        send("008");
        Intent[] started = new Intent[1];
        waitUntil("the light show", () -> (started[0] = nextStarted()) != null);
        assertEquals(SonicLightsActivity.class.getName(), started[0].getComponent().getClassName());
        // Code "008" arrives as one string per digit.
        assertEquals(Arrays.asList("0", "0", "8"), started[0].getSerializableExtra("code"));
        assertEquals(0, started[0].getIntExtra("groupNumber", -1));

        // Android pauses the menu under the light show, and the menu stops listening.
        menu.pause();
        assertFalse(SonicLights.sharedSonicLights().listening);
    }

    @Test
    public void outsideTheCampaignWindowNothingOpens() throws Exception {
        JSONObject campaign = new JSONObject(http("GET", "/parse/classes/SonicLights", null)).getJSONArray("results").getJSONObject(0);
        String path = "/parse/classes/SonicLights/" + campaign.getString("objectId");
        // Dates in 2020 put the whole campaign window in the past.
        http("PUT", path, "{\"startDate\":{\"__type\":\"Date\",\"iso\":\"2020-01-01T00:00:00.000Z\"},"
                + "\"endDate\":{\"__type\":\"Date\",\"iso\":\"2020-01-02T00:00:00.000Z\"}}");
        try {
            openMenu();
            send("008");
            // Gives the app a second of looper time, kept in step with the wall clock, in which a
            // connection or a started activity would have shown up.
            pass(1000);
            assertFalse(SonicLights.sharedSonicLights().listening);
            assertEquals(0, connections());
            assertNull(nextStarted());
        } finally {
            http("PUT", path, new JSONObject().put("startDate", campaign.get("startDate")).put("endDate", campaign.get("endDate")).toString());
        }
    }
}
