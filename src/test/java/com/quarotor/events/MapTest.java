/*
 * Drives the festival map screen end to end under Robolectric. Each test calls openMap, which
 * waits for the six seeded landmarks in Realm, picks the map in the side menu and keeps the
 * controller, the activity and the GoogleMap in fields for the assertions. Helpers read back what
 * the screen shows: listed turns the list adapter into labels, polygonAt finds a polygon by its
 * first vertex, and dropPin goes through the pin dialog. One test points the Parse SDK's static
 * server URL at a one-off stub reply and puts the real one back in a finally block.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.model.Landmark;
import com.quarotor.events.model.MapLocation;
import com.quarotor.events.model.UserPin;
import com.quarotor.events.model.WebService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/**
 * The festival map: the seed's landmark KML (stubs/server/seed.json) drawn as polygons and listed
 * with the user's pins, and the map's buttons.
 */
public class MapTest extends AppSandbox {

    /**
     * Set by openMap; the compass test registers its sensor before calling openMap, and every
     * other test calls openMap first.
     */
    ActivityController<MenuActivity> controller;
    MenuActivity activity;
    /**
     * Taken from the festival_map fragment inside the screen the menu pick opened.
     */
    GoogleMap map;

    /** Starts the app, lets the landmarks land and picks "Map" in the side menu. */
    void openMap() {
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        activity = controller.get();
        // Waits for exactly six landmarks, the count the seed gives; any other count keeps this
        // condition false.
        waitUntil("landmarks", () -> Realm.getDefaultInstance().where(Landmark.class).count() == 6);
        menuItem(activity, R.string.menu_map).performClick();
        // Runs the posted fragment change, so the map screen and its child map fragment are in
        // place before they are looked up below.
        shadowOf(Looper.getMainLooper()).idle();
        map = ((SupportMapFragment) screen(activity).getChildFragmentManager().findFragmentById(R.id.festival_map)).getMap();
    }

    /**
     * Reads each adapter item as a MapLocation, so landmark and pin entries come back alike, in
     * the adapter's own order.
     */
    List<String> listed() {
        ListView list = activity.findViewById(R.id.listView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((MapLocation) list.getAdapter().getItem(i)).getLabel());
        }
        return labels;
    }

    Polygon polygonAt(double latitude, double longitude) {
        for (Polygon polygon : map.getPolygons()) {
            // Matches on exact double equality of the first vertex, so the caller must pass the
            // very values written in the KML.
            if (polygon.getPoints().get(0).latitude == latitude && polygon.getPoints().get(0).longitude == longitude) {
                return polygon;
            }
        }
        // Throwing here, rather than returning null, keeps a missing landmark from surfacing as a
        // NullPointerException in the colour checks.
        throw new AssertionError("no polygon at " + latitude + "," + longitude);
    }

    @Test
    public void landmarksBecomePolygonsInTheirStyleColourAndSortedListEntries() {
        openMap();

        assertEquals(6, map.getPolygons().size());
        // Main Stage's style "stage" is D63A3A, drawn at E6 alpha; First Aid has no style.
        assertEquals(0xE6D63A3A, polygonAt(30.2674, -97.7443).getFillColor());
        // Another styled landmark: its six-digit style colour is drawn under the same E6 alpha.
        assertEquals(0xE6E6A020, polygonAt(30.2668, -97.7425).getFillColor());
        // River Tent's "3A7BD6FF" is eight characters: its first six are drawn
        assertEquals(0xE63A7BD6, polygonAt(30.2664, -97.7435).getFillColor());
        // An unstyled landmark ends with no fill at all, 0, rather than a colour carrying the E6
        // alpha.
        assertEquals(0, polygonAt(30.2662, -97.7447).getFillColor());
        // Five points because the ring's closing vertex is kept as it appears in the KML.
        assertEquals(5, polygonAt(30.2674, -97.7443).getPoints().size());
        // Sorted by label whatever the KML order; the tapping and pin tests look entries up by
        // their index in this same order.
        assertEquals(List.of("First Aid", "Food Court", "Garden Stage", "Main Stage", "Restrooms", "River Tent"), listed());
        // the camera starts on the mean of all landmark vertices
        assertEquals(30.26711, map.getCameraPosition().target.latitude, 1e-6);
        // Zoom is compared with no tolerance, so the starting zoom must be exactly 17.
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void landmarksWithoutKmlOrWithACoordinateThatIsNoNumberAreSkipped() throws Exception {
        openMap();
        // A two-vertex placemark; the escaped backslash-n puts a newline between the coordinate
        // pairs once the JSON reply is parsed.
        String gate = "<kml><Placemark><name>Gate</name><coordinates>-97.744,30.267\\n-97.743,30.268</coordinates></Placemark></kml>";
        // Reflection reaches the Parse SDK's private static server URL, so the landmark download
        // reads the reply handed to serve.
        Field parseServer = Class.forName("com.parse.ParseRESTCommand").getDeclaredField("server");
        parseServer.setAccessible(true);
        // Kept so the finally block can restore it; the field is static, so otherwise later tests
        // would still query the stub.
        Object festivalServer = parseServer.get(null);
        // Three rows: a has the word east in place of a longitude, b has no KML and c is well
        // formed, so only Gate may survive the import.
        parseServer.set(null, new URL(serve("{\"results\": [{\"objectId\": \"a\", \"KML\": \"" + gate.replace("-97.744", "east")
                + "\"}, {\"objectId\": \"b\"}, {\"objectId\": \"c\", \"KML\": \"" + gate + "\"}]}")));
        try {
            WebService.getInstance(activity).downloadAndImportMapLandmarks();
            // The six seeded landmarks are gone once the count reads 1, so the wait ends only when
            // the import has replaced them.
            waitUntil("the landmarks' import", () -> Realm.getDefaultInstance().where(Landmark.class).count() == 1);
        } finally {
            parseServer.set(null, festivalServer);
        }
        assertEquals("Gate", Realm.getDefaultInstance().where(Landmark.class).findFirst().getName());
    }

    @Test
    public void tappingAnEntryCentresTheCameraOnIt() {
        openMap();
        ListView list = activity.findViewById(R.id.listView);

        // A null view goes straight to the list's item click listener, at Main Stage's position in
        // the sorted list.
        list.performItemClick(null, listed().indexOf("Main Stage"), 0);

        // the mean of Main Stage's five vertices (the closing one counts twice)
        assertEquals(30.26756, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-97.74406, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void liveAndGraphicMapSwitch() {
        openMap();
        View detailMap = activity.findViewById(R.id.detailMapView);
        // The graphic map's WebView starts hidden, so the live Google map is what the screen opens
        // on.
        assertEquals(View.GONE, detailMap.getVisibility());

        activity.findViewById(R.id.graphicMapButton).performClick();
        // The URL comes from a server setting, so the wait polls the WebView's last loaded URL
        // instead of checking it at once.
        waitUntil("the map URL setting", () -> "http://127.0.0.1:1337/festival/pages/map.html"
                .equals(((ShadowWebView) shadowOf((android.webkit.WebView) detailMap)).getLastLoadedUrl()));
        assertEquals(View.VISIBLE, detailMap.getVisibility());

        activity.findViewById(R.id.liveMapButton).performClick();
        assertEquals(View.GONE, detailMap.getVisibility());
    }

    /**
     * Types the label into the view set on the dialog, taps the positive button, then idles so the
     * work the click posted runs.
     */
    void dropPin(String label) {
        activity.findViewById(R.id.dropPinButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(label);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void droppedPinsAreShownListedAndCleared() {
        openMap();
        // Markers already drawn before any pin, used as the baseline for the pin checks.
        int landmarkMarkers = map.getMarkers().size();

        // before the first location fix there is nowhere to drop a pin
        dropPin("Nowhere");
        // Without a fix the drop adds no marker and stores no UserPin row.
        assertEquals(landmarkMarkers, map.getMarkers().size());
        assertEquals(0, Realm.getDefaultInstance().where(UserPin.class).count());

        Location here = new Location("gps");
        here.setLatitude(30.2670);
        here.setLongitude(-97.7440);
        // The simulated fix goes through Robolectric's shadow of the system LocationManager.
        shadowOf((android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // the screen goes off and on again
        controller.pause().resume();
        // This drop follows a pause and resume, yet the pin must still land at the fix taken
        // before them, latitude 30.2670.
        dropPin("My Tent");

        // The newest marker is taken to be the pin, so pin markers must come after the landmark
        // markers.
        Marker pin = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals("My Tent", pin.getTitle());
        assertEquals(30.2670, pin.getPosition().latitude, 1e-9);
        assertEquals(1, Realm.getDefaultInstance().where(UserPin.class).count());
        // The pin joins the landmarks in one sorted list, between Main Stage and Restrooms.
        assertEquals(List.of("First Aid", "Food Court", "Garden Stage", "Main Stage", "My Tent", "Restrooms", "River Tent"), listed());

        // Clearing must remove the pin's marker, its Realm row and its list entry together.
        activity.findViewById(R.id.clearPinsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(landmarkMarkers, map.getMarkers().size());
        assertEquals(0, Realm.getDefaultInstance().where(UserPin.class).count());
        assertFalse(listed().contains("My Tent"));
    }

    @Test
    public void compassFollowsTheRotationSensorWhileOn() {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Added before openMap, so the map screen finds a rotation vector sensor when it starts.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        openMap();
        View compass = activity.findViewById(R.id.compassButton);

        compass.performClick();
        // a rotation of 90 degrees about the z axis: azimuth -90
        float s = (float) Math.sin(Math.PI / 4);
        // Values are x, y, z and w of a unit quaternion; z and w both sin 45°, about 0.7071, give
        // the 90 degree turn about z.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0, 0, s, s}).build());
        assertTrue(compass.isSelected());
        assertEquals(-90f, map.getCameraPosition().bearing, 0.01f);

        compass.performClick();
        // With the compass off, an identity rotation must leave the bearing at -90, so events are
        // ignored as well as the button being unselected.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0, 0, 0, 1}).build());
        assertFalse(compass.isSelected());
        assertEquals(-90f, map.getCameraPosition().bearing, 0.01f);

        // on again, then the user leaves the map: the sensor is let go
        compass.performClick();
        // Taken before leaving, since the map screen itself is the listener and screen(activity)
        // will be the home screen afterwards.
        SensorEventListener mapScreen = (SensorEventListener) screen(activity);
        menuItem(activity, R.string.menu_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(sensors).hasListener(mapScreen));
    }

    @Test
    public void fullScreenHidesAndRestoresTheListAndButtons() {
        openMap();
        View fullScreen = activity.findViewById(R.id.fullScreenButton);

        fullScreen.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.listView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonView).getVisibility());

        // A second tap brings both views back, so the one button toggles full screen.
        fullScreen.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonView).getVisibility());
    }
}
