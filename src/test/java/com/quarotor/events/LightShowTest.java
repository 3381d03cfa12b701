/*
 * Drives SonicLightsActivity with codes passed to send() and checks the screen colour, the
 * flashlight, and group changes caused by beacons. It also checks the winner's promo, the teardown
 * on close, and the codes that download, start and stop the script. The codes the show decodes are
 * read back from "Main" log lines that start with "CODE FOR TONES RECEIVED ". played(mark) keeps
 * only the entries after a count taken earlier, so each check sees just the codes since that
 * point. The camera is read from SonicLightsActivity's static cam field by reflection. A separate
 * test feeds ranging callbacks straight into a BeaconGroupManager to check which group wins over a
 * flickering window.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.quarotor.events.soniclights.BeaconGroupManager;
import com.quarotor.events.soniclights.SonicLights;
import com.quarotor.events.soniclights.SonicLightsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The light-show screen, driven by the codes the control server sends.
 */
public class LightShowTest extends SonicLightsScreens {

    /**
     * Exact colours that screen() must equal; a shade that is off by one channel fails these
     * comparisons.
     */
    private static final int RED = Color.rgb(221, 0, 15);
    private static final int YELLOW = Color.rgb(220, 196, 41);
    private static final int BLUE = Color.rgb(15, 154, 210);
    /** The UUID the light show's beacons advertise. */
    private static final String SHOW_BEACONS = "45044C76-07B3-46B2-8EB6-7D1A48028B3E";

    @Test
    public void lightShowFollowsTheControlServer() throws Exception {
        // Reported before the show starts, because the strobe rounds below expect a camera that
        // reaches torch mode.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Enabled before the show starts, because the beacon scan results later go in through this
        // adapter's LE scanner.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        android.content.Intent started = firstCode("008");
        prefs().edit().putInt("sonicLightsBeacons", 1).commit();
        showLightShow(started);
        assertEquals(Color.WHITE, screen());   // group 0 in colour 8

        send("006");
        within(2000, "group 0 in red", () -> screen() == RED);
        // The code carries a time one second ahead, and the blackout may come at most 20 ms early.
        // For example, sending at 10 000 ms means the blackout must not appear before 10 980 ms.
        long at = System.currentTimeMillis() + 1000;
        send("71", at);
        within(3000, "the blackout", () -> screen() == Color.BLACK);
        assertTrue(System.currentTimeMillis() >= at - 20);
        send("72");
        within(2000, "the end of the blackout", () -> screen() == RED);

        // Group 3's colour is kept for later; a beacon of group 3 then puts this phone in it.
        send("035");
        // After half a second the phone, still in group 0, keeps red: the code for group 3 alone
        // does not change it.
        pass(500);
        assertEquals(RED, screen());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A beacon with major 3, minor 77 and RSSI -60 is the one that moves this phone into group
        // 3.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(iBeacon(SHOW_BEACONS, 3, 77, -60));
        within(3000, "group 3's colour", () -> screen() == YELLOW);
        send("032");
        within(2000, "group 3 in blue", () -> screen() == BLUE);

        // "813" again and again: the flashlight strobes each time, until "823"
        for (int round = 0; round < 3; round++) {
            send("813");
            send("813");
            within(2000, "the flashlight", () -> "torch".equals(flashMode()));
            // Kept before the stop code, because camera() returns null after release, yet the
            // instance is needed to check isReleased.
            Camera camera = camera();
            send("823");
            within(3000, "the camera's release", () -> camera() == null);
            assertTrue(shadowOf(camera).isReleased());
        }

        // A winner code for this phone, whose winning beacon (major 9, minor 123) is near.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(iBeacon(SHOW_BEACONS, 9, 123, -60));
        // This log line is the signal that the activity has recorded the beacon with minor 123,
        // and the winner code is sent only after it.
        within(3000, "the winning beacon", () -> ShadowLog.getLogsForTag("Main").stream()
                .anyMatch(log -> log.msg.equals("SONIC LIGHTS ACTIVITY WINNING BEACON ID 123")));
        send("1234");
        within(2000, "the promo", () -> show.get().findViewById(R.id.promo_view).getVisibility() == View.VISIBLE);
        // The winner's strobe must end by itself within four seconds, with no stop code sent.
        within(4000, "the end of the winner's strobe", () -> camera() == null);

        // Closed while the flashlight strobes: the camera is let go.
        send("813");
        within(2000, "the flashlight", () -> "torch".equals(flashMode()));
        Camera strobing = camera();
        show.get().findViewById(R.id.info_button).performClick();
        show.get().findViewById(R.id.close_now_text).performClick();
        assertTrue(show.get().isFinishing());
        // Runs the lifecycle to onDestroy, after which the camera, the listening flag and the
        // group manager are checked.
        show.pause().stop().destroy();
        assertTrue(shadowOf(strobing).isReleased());
        assertFalse(SonicLights.sharedSonicLights().listening);
        assertTrue(BeaconGroupManager.getInstance(show.get()).stopped);
        // Sent after destroy: the colour stays blue, because the show is no longer listening.
        send("031");
        pass(500);
        assertEquals(BLUE, screen());
    }

    @Test
    public void aBeaconIntoAGroupWithALoopingEffectJoinsIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        android.content.Intent started = firstCode("006");
        prefs().edit().putInt("sonicLightsBeacons", 1).commit();
        showLightShow(started);
        send("623");   // group 3's slow pulse, kept for later
        within(2000, "the code", () -> decoded().contains("[6, 2, 3]"));
        // Taken after the first reception, so the check below counts only a later replay of the
        // same code.
        int mark = decoded().size();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(iBeacon(SHOW_BEACONS, 3, 77, -60));
        within(6000, "group 3's slow pulse joined", () -> played(mark).contains("[6, 2, 3]"));
    }

    @Test
    public void aFlickeringBeaconWindowGivesTheMostFrequentGroup() {
        BeaconGroupManager groups = new BeaconGroupManager(RuntimeEnvironment.getApplication());
        // The private ranging listener is reached by reflection, so the test can feed discoveries
        // without a Bluetooth scan.
        BeaconManager.RangingListener ranging = ReflectionHelpers.getField(
                ReflectionHelpers.getField(groups, "beaconManager"), "rangingListener");
        // Ten one-beacon windows: major 2 appears six times and major 1 four times, so the group
        // must come out as 2.
        for (int major : new int[] {2, 2, 1, 1, 1, 2, 2, 2, 1, 2}) {
            ranging.onBeaconsDiscovered(new Region("regionId", SHOW_BEACONS, null, null),
                    List.of(new Beacon(SHOW_BEACONS, major, 77, -59, -60)));
        }
        assertEquals(2, groups.groupNumber);
    }

    @Test
    public void scriptCodesDownloadStartAndStopTheScript() throws Exception {
        JSONArray script = new JSONObject(http("GET", "/festival/soniclights/festival.json", null)).getJSONArray("script");
        // Debug mode makes the milliseconds view show the "Difference: " text used as the first
        // signal below.
        SonicLights.sharedSonicLights().debug = true;
        showLightShow(firstCode("008"));
        // the clock offset from the local SNTP responder, shown in debug
        within(5000, "the clock offset", () -> ((TextView) show.get().findViewById(R.id.milliseconds)).getText()
                .toString().startsWith("Difference: "));
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir() + "script.srl");
        within(5000, "the script cached at the start", cached::exists);
        // Deleted so the next exists() check can pass only through a download that follows the
        // code.
        cached.delete();
        send("10000");
        within(5000, "the script downloaded again", cached::exists);
        pass(3000);   // the show reads the cached script 3 s after the code

        // Started at the current minute, the show is under way and plays its next entries.
        while (Calendar.getInstance().get(Calendar.SECOND) >= 58) {
            pass(100);
        }
        Calendar start = Calendar.getInstance();
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        int mark = decoded().size();
        // The start code is "0" followed by HHmm of the current minute. For example, at 14:07:23
        // it sends "01407", so the show is already 23 s under way.
        send("0" + new SimpleDateFormat("HHmm").format(start.getTime()));
        // The first code after the mark is the start code itself, so a second entry means the
        // script has played.
        within(10000, "an entry of the script", () -> played(mark).size() > 1);
        pass(300);   // past the entry's 0.1 s window, in which it fired once
        // Exactly two, because the entry fired once inside its window and was not repeated.
        assertEquals(played(mark).toString(), 2, played(mark).size());
        assertTrue(played(mark).toString(), codes(script).contains(played(mark).get(1)));

        send("20000");
        // The count is taken right after sending, so the stop code's own decode lands after the
        // mark and is expected below.
        int stopped = decoded().size();
        JSONObject after = nextEntry(script, start);
        // Waits until half a second after the next entry's time. With start at 14:07:00.000 and an
        // entry at "35.2", that is 14:07:35.700.
        pass(start.getTimeInMillis() + (long) (Double.parseDouble(after.getString("time")) * 1000) + 500 - System.currentTimeMillis());
        // Only the stop code was decoded; the entry that came due after it did not fire.
        assertEquals(List.of("[2, 0, 0, 0, 0]"), played(stopped));
    }

    /** The codes the light show has decoded, in order. */
    private static List<String> decoded() {
        return ShadowLog.getLogsForTag("Main").stream().filter(log -> log.msg.startsWith("CODE FOR TONES RECEIVED "))
                .map(log -> log.msg.substring("CODE FOR TONES RECEIVED ".length())).collect(Collectors.toList());
    }

    private static List<String> played(int from) {
        List<String> codes = decoded();
        return codes.subList(from, codes.size());
    }

    /** The script's entries as the codes they decode to. */
    private static List<String> codes(JSONArray script) throws Exception {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < script.length(); i++) {
            // Splits each id into one-character strings, so the id "623" becomes "[6, 2, 3]", the
            // form the log uses.
            codes.add(script.getJSONObject(i).getString("id").chars().mapToObj(c -> String.valueOf((char) c)).collect(Collectors.toList()).toString());
        }
        return codes;
    }

    /** The first entry at least 300 ms ahead of now. */
    private static JSONObject nextEntry(JSONArray script, Calendar start) throws Exception {
        // Seconds since the start minute. Entries due within the next 0.3 s are passed over.
        double now = (System.currentTimeMillis() - start.getTimeInMillis()) / 1000.0;
        for (int i = 0; i < script.length(); i++) {
            if (Double.parseDouble(script.getJSONObject(i).getString("time")) > now + 0.3) {
                return script.getJSONObject(i);
            }
        }
        throw new AssertionError("no entry after " + now + " s");
    }

    /** The light show's camera, while it has one open. */
    private static Camera camera() {
        try {
            Field cam = SonicLightsActivity.class.getDeclaredField("cam");
            cam.setAccessible(true);
            // A null receiver reads the static field.
            return (Camera) cam.get(null);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test instead of surfacing as a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private static String flashMode() {
        return camera() == null ? null : camera().getParameters().getFlashMode();
    }
}
