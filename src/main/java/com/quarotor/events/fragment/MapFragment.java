/*
 * Shows a festival map screen in two modes: a live Google map with landmark polygons, their name
 * labels and user-dropped pins, and a web view that loads a graphic map from a URL cached in
 * shared preferences and refreshed from a Parse "Setting" query. Landmarks and pins come from
 * Realm, and loadData merges them into one alphabetic list whose taps center the live map. A Realm
 * change listener, registered only between onResume and onPause, rebuilds that list when Realm
 * reports a change. The map is fetched in onResume and set up once by loadMap, so the camera, pin
 * and compass handlers rely on mMap being non-null by the time their buttons are used. The Realm
 * instance opened in onAttach is closed in onDestroy.
 */
package com.quarotor.events.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.special.ResideMenu.ResideMenu;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.adapter.FriendFinderFAQAdapter;
import com.quarotor.events.adapter.MapAdapter;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.Landmark;
import com.quarotor.events.model.MapLocation;
import com.quarotor.events.model.UserPin;
import com.quarotor.events.utility.ExtendedWebView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own SensorEventListener, so compassChanged registers and unregisters this
 * object, and onDestroyView unregisters it again.
 */
public class MapFragment extends Fragment implements SensorEventListener {
    // this fragment implements the full festival map
    private View parentView;
    /**
     * Cast from getActivity in onCreateView and used for changeTitle and resideMenu; set back to
     * null in onDestroyView.
     */
    MenuActivity parentActivity = null;
    private static final String TAG = "Map";
    /**
     * Stays null until onResume gets it from the child map fragment; while it is null, each
     * onResume asks again and loadMap returns without doing anything.
     */
    private GoogleMap mMap;
    /**
     * The child map fragment, looked up by container id so that a recreated view reuses an
     * existing one instead of adding a second.
     */
    private SupportMapFragment fragment;
    private ResideMenu resideMenu;
    /**
     * Its order is the list's row order, so onItemClick uses a row position directly as an index
     * into it.
     */
    private List<MapLocation> mapLocationData = new ArrayList<>(); // data for the location list
    private MapAdapter mapAdapter; // adapter for the location list
    private ListView listView; // the list view
    /**
     * Each entry is a one-key map from landmark name to its polygon, so repeated names still get
     * separate entries.
     */
    private List<Map<String, Polygon>> mapLandmarkArray = new ArrayList<>(); // array to hold the landmarks that are on the map
    /**
     * Holds only user pin markers, not landmark label markers, so clearPins removes pins and
     * leaves labels in place.
     */
    private List<Marker> mapMarkerArray = new ArrayList<>(); // array to hold drop pins added by user
    private Realm realm; // holds an object of the realm database
    private ImageButton fullScreenButton; // for going to full screen
    private ImageButton compassButton;
    private ImageButton dropPinButton;
    private ImageButton clearPinsButton;
    private SensorManager mSensorManager;
    Sensor accelerometer;
    Sensor magnetometer;
    /**
     * A 4x4 rotation matrix filled from each rotation-vector event and then read by
     * getOrientation; both SensorManager calls accept 9 or 16 elements.
     */
    private float[] mRotationMatrix = new float[16];
    float[] mGravity;
    float[] mGeomagnetic;
    /**
     * Degrees added to the sensor azimuth in onSensorChanged to give the camera bearing.
     */
    float mDeclination;
    /**
     * Web view for the graphic map; after each page load it is scrolled to the horizontal middle,
     * using the content width that ExtendedWebView reports.
     */
    private ExtendedWebView detailMapView;
    /**
     * Holds the last graphic map URL under "mapURL", so the graphic map can load before the Parse
     * query returns.
     */
    private SharedPreferences mPrefs;
    private Button liveMapButton;
    private Button graphicMapButton;
    /**
     * The row with the live and graphic switch buttons; full screen mode hides it together with
     * the list.
     */
    private LinearLayout buttonView;
    private FrameLayout liveMapButtonContainer;
    private FrameLayout graphicMapButtonContainer;
    private DisplayImageOptions options;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The instance is opened here, before onCreateView queries it through loadData, and
        // onDestroy closes it, so each open has a matching close.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // allow the screen to follow the sensor in all four orientations
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        parentView = inflater.inflate(R.layout.map, container, false);
        // The host must be a MenuActivity; any other activity makes this cast throw
        // ClassCastException.
        parentActivity = ((MenuActivity) getActivity());
        parentActivity.changeTitle("Festival Map"); // set the toolbar title

        // open the preferences
        mPrefs = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);

        // to ensure the map views is loaded properly it needs to be loaded in a child (nested) fragment
        FragmentManager fm = getChildFragmentManager();
        // After a configuration change the child manager may already hold the map fragment, so a
        // new one is created and added only when none is found.
        fragment = (SupportMapFragment) fm.findFragmentById(R.id.festival_map);

        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            // commit only schedules the transaction; the map itself is not requested until
            // onResume.
            fm.beginTransaction().replace(R.id.festival_map, fragment).commit();
        }

        // tell the residemenu to ignore this view since the map is blocking the swipe
        parentActivity.resideMenu.addIgnoredView(parentView);

        // locate the listview
        listView = (ListView) parentView.findViewById(R.id.listView);

        // initialize the adapter and set the adapter
        mapAdapter = new MapAdapter(getActivity());
        // The adapter must be attached before loadData runs, because loadData pushes its rows into
        // it.
        listView.setAdapter(mapAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // Landmark rows carry a path and are centered on the average of its vertices; pin rows
            // have no path and are centered on their stored coordinates.
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // the listview has been tapped so center the map on the selected location
                final MapLocation mapLocation = mapLocationData.get(position);

                // A missing or empty path selects the latitude/longitude branch, which is how the
                // pin rows built by loadData are told apart from landmark rows.
                if (mapLocation != null && mapLocation.getPath() != null && !mapLocation.getPath().equals(""))
                {
                    double coordinateCount = 0;
                    double totalLatitude = 0;
                    double totalLongitude = 0;

                    String path = mapLocation.getPath();
                    // The pattern \r?\n splits on both LF and CRLF line endings.
                    String[] rows = path.split("\\r?\\n"); // separate rows

                    // each row holds a "longitude,latitude" pair
                    for (String coordinate : rows)
                    {
                        String[] coordinateArray = coordinate.split(",");

                        // Blank rows and rows that do not split into exactly two fields are
                        // skipped and do not count toward the average.
                        if (coordinateArray.length == 2)
                        {
                            coordinateCount++;

                            // Each path row is "longitude,latitude": index 1 is parsed as the
                            // latitude and index 0 as the longitude.
                            String latitudeString = coordinateArray[1];
                            double latitude = Double.parseDouble(latitudeString);
                            String longitudeString = coordinateArray[0];
                            double longitude = Double.parseDouble(longitudeString);

                            totalLatitude = totalLatitude + latitude;
                            totalLongitude = totalLongitude + longitude;
                        }
                    }

                    // Example: rows "10,50" and "12,52" give a count of 2, latitude (50+52)/2 = 51
                    // and longitude (10+12)/2 = 11.
                    double centerLatitude = totalLatitude / coordinateCount;
                    double centerLongitude = totalLongitude / coordinateCount;

                    // The Location only carries two values to centerMap, which reads latitude and
                    // longitude and ignores the provider name.
                    Location tLocation = new Location("");
                    tLocation.setLatitude(centerLatitude);
                    tLocation.setLongitude(centerLongitude);
                    centerMap (tLocation);
                }
                else
                {
                    Location tLocation = new Location("");
                    tLocation.setLatitude(mapLocation.getLatitude());
                    tLocation.setLongitude(mapLocation.getLongitude());
                    centerMap (tLocation);
                }
            }
        });

        // Fills the list from Realm right away; later changes arrive through realmListener once
        // onResume has registered it.
        loadData(); // populate the list with current mapLocationData

        // prepare the button for full screen
        fullScreenButton = (ImageButton) parentView.findViewById(R.id.fullScreenButton);
        // The button's selected state is the toggle: selected means full screen, with the list and
        // the switch row gone. buttonView is assigned further down in this method, which is in
        // place before any click can happen.
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // handle toggle selection
                if (fullScreenButton.isSelected()) {
                    fullScreenButton.setSelected(false);
                    listView.setVisibility(View.VISIBLE);
                    buttonView.setVisibility(View.VISIBLE);
                } else {
                    fullScreenButton.setSelected(true);
                    listView.setVisibility(View.GONE);
                    buttonView.setVisibility(View.GONE);
                }
            }
        });

        // get the sensor for the compass
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        compassButton = (ImageButton) parentView.findViewById(R.id.compassButton);
        // Each tap flips the compass on or off through compassChanged; this uses mSensorManager,
        // which is fetched just above.
        compassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                compassChanged();
            }
        });

        // prepare the button for dropping custom pins
        dropPinButton = (ImageButton) parentView.findViewById(R.id.dropPinButton);
        // Dropping a pin goes through a label dialog first; dropPin stores nothing unless the map
        // has a location fix.
        dropPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // drop a pin at the current location
                dropPinConfirm();
            }
        });

        clearPinsButton = (ImageButton) parentView.findViewById(R.id.clearPinsButton);
        // Clearing removes every pin from both the map and Realm, with no confirmation.
        clearPinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // remove all user pins
                clearPins();
            }
        });

        // set the image for the faqs
        int imageResource = getActivity().getResources().getIdentifier("faqs", "drawable", getActivity().getPackageName());
        ((MenuActivity)getActivity()).imageButton.setImageResource(imageResource);
        ((MenuActivity)getActivity()).imageButton.setOnClickListener(new View.OnClickListener() {
            // The activity's shared toolbar image button opens the FAQ dialog; onResume shows this
            // button and onPause hides it, so it is visible only while this screen is active.
            @Override
            public void onClick(View view) {
                showMapFAQs();
            }
        });

        // prepare the display options for loading images
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.section_load)
                .showImageForEmptyUri(R.drawable.section_load)
                .showImageOnFail(R.drawable.section_load)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheOnDisk(true)
                .build();

        // Assigned before changeMap first runs at the end of this method, which needs it for its
        // visibility switch.
        detailMapView = (ExtendedWebView) parentView.findViewById(R.id.detailMapView);
        detailMapView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView webView, String url) {
                // The Handler is created on the thread that reports the page as finished, and the
                // scroll runs 500 ms later on that same thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // scroll horizontally to the middle of the page
                        int contentWidth = ((ExtendedWebView) webView).getContentWidth();
                        // Example: a content width of 2000 px and a view width of 800 px give 1000
                        // - 400 = 600, which puts the content's center in the middle of the view.
                        int middleScroll = (contentWidth / 2) - (webView.getWidth() / 2);
                        detailMapView.scrollTo(middleScroll, 0);
                    }
                }, 500);

            }
        });

        // The same asset typeface is applied to both switch buttons just below.
        final Typeface tf = Typeface.createFromAsset(parentView.getContext().getAssets(), "fonts/Tungsten_Medium.otf");

        liveMapButton = (Button) parentView.findViewById(R.id.liveMapButton);
        graphicMapButton = (Button) parentView.findViewById(R.id.graphicMapButton);
        buttonView = (LinearLayout) parentView.findViewById(R.id.buttonView);

        liveMapButtonContainer = (FrameLayout) parentView.findViewById(R.id.liveMapButtonContainer);
        graphicMapButtonContainer = (FrameLayout) parentView.findViewById(R.id.graphicMapButtonContainer);

        liveMapButton.setTypeface(tf);
        graphicMapButton.setTypeface(tf);

        // Both switch buttons pass the clicked view to changeMap, which tells them apart by
        // comparing it with liveMapButton.
        liveMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // switch to the live map view
                changeMap (view);
            }
        });

        // onCreateView then calls changeMap with liveMapButton to start in live mode. That call
        // must follow every lookup of a view that changeMap touches: detailMapView, both buttons
        // and both containers.
        graphicMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // switch to the graphic detail map view
                changeMap (view);
            }
        });

        // default to the live map view
        changeMap (liveMapButton);

        return parentView; // view for the top level controller
    }

    /**
     * Runs the Parse "Setting" query in the background and scans all returned objects for the one
     * named "mapURL"; the callback decides whether the graphic map must reload.
     */
    private void downloadMapURL ()
    {
        // retrieve the url for the graphic map
        ParseQuery<ParseObject> settingQuery = ParseQuery.getQuery("Setting");
        settingQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> settingObjects, ParseException e) {
                // On a query error nothing changes, and any cached URL that changeMap already
                // loaded stays on screen.
                if (e == null) {

                    for (ParseObject settingObject : settingObjects) {
                        // The name and the value must both be non-null before the name is
                        // compared, so incomplete settings are ignored.
                        if (settingObject.get("settingName") != null
                                && settingObject.get("settingValue") != null
                                && settingObject.get("settingName").equals("mapURL")) {
                            String settingValue = settingObject.getString("settingValue");

                            // The URL is stored and loaded only when nothing is cached or the
                            // cached value differs. Example: cached "A" and server "A" means no
                            // reload; server "B" stores B and loads B over the page changeMap
                            // showed.
                            if (!(mPrefs.contains("mapURL") && mPrefs.getString("mapURL", null).equals(settingValue)))
                            {
                                // store the url map
                                SharedPreferences.Editor ed = mPrefs.edit();
                                ed.putString("mapURL", settingValue);
                                // commit writes the preference before returning, so the next
                                // changeMap call reads the new URL.
                                ed.commit();

                                loadGraphicMap (settingValue);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Only detailMapView's visibility changes, and the live map stays underneath it. A view equal
     * to liveMapButton selects live mode and any other view selects the graphic map. The selected
     * button gets a white background with highlight_color1 text, and the other gets
     * highlight_color2 with white text.
     */
    private void changeMap (View view)
    {
        // when the buttons are tapped on live map or detail map option
        if (view.equals (liveMapButton))
        {
            detailMapView.setVisibility(View.GONE);
            liveMapButtonContainer.setBackgroundColor(Color.WHITE);
            liveMapButton.setTextColor(getResources().getColor(R.color.highlight_color1));

            graphicMapButtonContainer.setBackgroundColor(getResources().getColor(R.color.highlight_color2));
            graphicMapButton.setTextColor(Color.WHITE);
        }
        else
        {
            detailMapView.setVisibility(View.VISIBLE);

            // load the saved map if it exists
            if (mPrefs.contains("mapURL"))
            {
                // The cached URL is shown at once and downloadMapURL then checks for a newer one,
                // so the graphic map appears without waiting for the network; every switch to
                // graphic mode repeats both steps.
                String mapURL = mPrefs.getString("mapURL", null);

                if (mapURL != null)
                {
                    loadGraphicMap (mapURL);
                }
            }

            // The query runs on every switch to graphic mode, not only the first.
            downloadMapURL ();

            liveMapButtonContainer.setBackgroundColor(getResources().getColor(R.color.highlight_color2));
            liveMapButton.setTextColor(Color.WHITE);

            graphicMapButtonContainer.setBackgroundColor(Color.WHITE);
            graphicMapButton.setTextColor(getResources().getColor(R.color.highlight_color1));
        }
    }

    private void loadGraphicMap (String url)
    {
        // Built-in zoom controls let the graphic map be pinched and zoomed, as the FAQ text
        // describes.
        detailMapView.getSettings().setBuiltInZoomControls(true);
        // LOAD_CACHE_ELSE_NETWORK serves a cached copy when one exists, even an expired one, and
        // fetches from the network only when there is none.
        detailMapView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        detailMapView.setInitialScale(100);
        detailMapView.loadUrl(url);
    }

    /**
     * Called only from onResume when mMap has just been fetched. It places the camera at zoom 17
     * over the average of all landmark vertices, draws the landmarks and saved pins, and then
     * turns on the location layer, which onPause and onResume toggle afterwards.
     */
    private void loadMap()
    {
        if (mMap !=null)
        {
            // The Maps factories are initialized here, before CameraUpdateFactory below and
            // BitmapDescriptorFactory in addLandMarks are used.
            MapsInitializer.initialize(getActivity());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(determineMapCenter(), 17));
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            addLandMarks();
            displaySavedPins();
            mMap.setMyLocationEnabled(true); // show the user's location on the map
        }
    }

    /**
     * Rebuilds mapLocationData from scratch on every call: one row per Landmark with its label,
     * color and path, then one row per UserPin with its label and coordinates.
     */
    private void loadData()
    {
        // the get the data for the adapter

        mapLocationData.clear (); // remove existing items

        // Build a query to pull in all the landmark categories from local datastore
        RealmResults<Landmark> landmarkCategories = realm.where(Landmark.class).findAllSorted("name", true);

        // add the specific categories to the adapter data
        for (Landmark landmark : landmarkCategories)
        {
            // Landmark rows never get latitude or longitude, which is why onItemClick centers them
            // by their path.
            MapLocation mapLandmark = new MapLocation();
            mapLandmark.setLabel(landmark.getName());
            mapLandmark.setColor(landmark.getColor());
            mapLandmark.setPath(landmark.getPath());
            mapLocationData.add (mapLandmark);
        }

        // Build a query to pull in all the pins from local datastore
        RealmResults<UserPin> userPins = realm.where(UserPin.class).findAllSorted("label", true);

        // add the specific pins to the adapter data
        for (UserPin userPin : userPins)
        {
            // Pin rows get no path, which sends them to the coordinate branch in onItemClick.
            MapLocation mapLandmark = new MapLocation();
            mapLandmark.setLabel(userPin.getLabel());
            mapLandmark.setLatitude(userPin.getLatitude());
            mapLandmark.setLongitude(userPin.getLongitude());
            mapLocationData.add (mapLandmark);
        }

        // sort alphabetically again because of appending of pins
        Collections.sort(mapLocationData, new Comparator<MapLocation>() {
            @Override
            public int compare(final MapLocation loc1, final MapLocation loc2) {
                // Comparison ignores case. Example: landmarks "Food" and "Stage" plus a pin "car"
                // end up in the order "car", "Food", "Stage".
                return loc1.getLabel().compareToIgnoreCase(loc2.getLabel());
            }
        });

        // The same list object goes to the adapter, and onItemClick indexes this list by row
        // position, so the adapter and this list have to keep the same order.
        mapAdapter.setData(mapLocationData);
        mapAdapter.notifyDataSetChanged();
    }

    /**
     * Sums every vertex of every landmark path and divides once, rather than averaging
     * per-landmark centers, so a landmark with more vertices pulls the center harder. Example: a
     * 4-vertex landmark and a 3-vertex landmark give 7 points summed and divided by 7.
     */
    private LatLng determineMapCenter ()
    {
        // Build a query to pull in all the landmark categories from local datastore
        RealmResults<Landmark> landmarkCategories = realm.where(Landmark.class).findAll();

        // average all landmark coordinates
        double coordinateCount = 0;
        double totalLatitude = 0;
        double totalLongitude = 0;

        for (Landmark landmark : landmarkCategories) {

            String path = landmark.getPath();
            // Paths use the same "longitude,latitude" row format as onItemClick: index 1 is the
            // latitude and index 0 the longitude.
            String[] rows = path.split("\\r?\\n"); // separate rows

            for (String coordinate : rows) {
                String[] coordinateArray = coordinate.split(",");

                if (coordinateArray.length == 2) {
                    coordinateCount++;

                    String latitudeString = coordinateArray[1];
                    double latitude = Double.parseDouble(latitudeString);
                    String longitudeString = coordinateArray[0];
                    double longitude = Double.parseDouble(longitudeString);

                    totalLatitude = totalLatitude + latitude;
                    totalLongitude = totalLongitude + longitude;
                }
            }
        }

        double centerLatitude = totalLatitude / coordinateCount;
        double centerLongitude = totalLongitude / coordinateCount;

        return new LatLng(centerLatitude, centerLongitude);
    }

    /**
     * For each Landmark, draws its path as a polygon, tints it from its color field, places a name
     * label marker at the vertex average, and records the name-to-polygon pair in
     * mapLandmarkArray.
     */
    private void addLandMarks()
    {
        // Clearing first means a repeat call leaves only the entries for this pass in
        // mapLandmarkArray.
        mapLandmarkArray.clear(); // remove existing items just in case

        // get the data from local datastore
        RealmResults<Landmark> landmarkData = realm.where(Landmark.class).findAll();

        for (Landmark landmark : landmarkData)
        {
            PolygonOptions rectOptions = new PolygonOptions();
            double coordinateCount = 0;
            double totalLatitude = 0;
            double totalLongitude = 0;
            PolygonOptions mapPath = new PolygonOptions();

            String path = landmark.getPath();
            String[] rows = path.split ("\\r?\\n"); // separate rows

            for (String coordinate : rows)
            {
                String[] coordinateArray = coordinate.split (",");

                if (coordinateArray.length == 2)
                {
                    coordinateCount++;
                    String latitudeString = coordinateArray[1];
                    double latitude = Double.parseDouble(latitudeString);
                    String longitudeString = coordinateArray[0];
                    double longitude = Double.parseDouble(longitudeString);
                    totalLatitude = totalLatitude + latitude;
                    totalLongitude = totalLongitude + longitude;

                    // Vertices are added in row order, so the row order of the path sets the
                    // polygon outline.
                    mapPath.add(new LatLng(latitude, longitude));
                }
            }

            Polygon mapPolygon = mMap.addPolygon(mapPath);

            // set color with transparency if specified
            if (landmark.getColor() != null && !landmark.getColor().equals(""))
            {
                // Only the first six characters are used as RRGGBB. A longer value is cut to six;
                // a shorter one leaves the polygon's default fill.
                String colorPrefix = landmark.getColor();

                if (colorPrefix.length() > 6){
                    colorPrefix = colorPrefix.substring(0, 6);
                }

                if (colorPrefix.length() == 6)
                {
                    // E6 is the alpha byte, 230 of 255. Example: "FF8800AA" is cut to "FF8800" and
                    // becomes "#E6FF8800".
                    colorPrefix = "#" + "E6" + colorPrefix;
                    mapPolygon.setFillColor(Color.parseColor(colorPrefix));
                }
            }

            // Every landmark gets the same white 2-pixel outline, whether or not it has a color.
            mapPolygon.setStrokeColor(Color.WHITE);
            mapPolygon.setStrokeWidth(2f);

            // One TextView from the layout is reused as a template for every label: it gets the
            // landmark name, is measured at its natural size, laid out, and drawn into its drawing
            // cache, and a bitmap made from that cache becomes the marker icon.
            TextView markerView = (TextView) parentView.findViewById(R.id.markerLabel);
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Semibold.otf");
            markerView.setTypeface(tf);
            markerView.setText(landmark.getName());
            markerView.setDrawingCacheEnabled(true);
            markerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
            markerView.buildDrawingCache();

            // If no cache was built, the landmark keeps its polygon but gets no label marker.
            if (markerView.getDrawingCache() != null)
            {
                Bitmap chartImage = Bitmap.createBitmap(markerView.getDrawingCache());
                double centerLatitude = totalLatitude / coordinateCount;
                double centerLongitude = totalLongitude / coordinateCount;
                Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(centerLatitude, centerLongitude)).title(landmark.getName()).icon(BitmapDescriptorFactory.fromBitmap(chartImage)));
                // Turning the cache off after copying discards it, so the next landmark builds a
                // fresh cache with its own text.
                markerView.setDrawingCacheEnabled(false);
            }

            Map<String, Polygon> mapPolygonObject = new HashMap<String, Polygon>();
            mapPolygonObject.put(landmark.getName(), mapPolygon);
            mapLandmarkArray.add(mapPolygonObject);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The map is fetched and set up only while mMap is null. Later resumes skip loadMap, so
        // landmarks and saved pins are not drawn twice.
        if (mMap == null)
        {
            // If getMap returns null, loadMap does nothing and mMap stays null, so the next
            // onResume tries again.
            mMap = fragment.getMap ();
            loadMap();
        }
        else
        {
            mMap.setMyLocationEnabled(true); // on again after onPause
        }

        ((MenuActivity)getActivity()).imageButton.setVisibility(View.VISIBLE);

        // add a realm listener to handle updates to realm
        realm.addChangeListener(realmListener);

        // A screen view is recorded on every resume, not just the first.
        Analytics.getInstance(getActivity()).trackScreenWithName("Festival Map Screen");
    }

    @Override
    public void onPause() {
        super.onPause();

        // onResume handles the opposite case, so the layer stays off only while the fragment is
        // paused.
        if (mMap !=null)
        {
            // The location layer is switched off while the fragment is paused; onResume switches
            // it on again.
            mMap.setMyLocationEnabled(false);
        }

        ((MenuActivity)getActivity()).imageButton.setVisibility(View.GONE);

        // remove the realm listener for updates to realm
        realm.removeChangeListener(realmListener);
    }

    // this method centers the map view on a specific location
    private void centerMap (Location centerLocation)
    {
        // animateCamera with newLatLng moves only the target and keeps zoom, tilt and bearing.
        // mMap is not checked here, so callers need it to be set.
        LatLng latLng = new LatLng(centerLocation.getLatitude(), centerLocation.getLongitude());
        mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    // realm listener for the database. used for refreshing the view on any changes in the db
    private RealmChangeListener realmListener = new RealmChangeListener() {
        // Each change rebuilds the list, so pins added by dropPin or removed by clearPins show up
        // in it. Map markers are handled directly by those methods, not here.
        @Override
        public void onChange() {
            // update the view here
            loadData();
        }
    };

    /**
     * Adds a marker for each stored UserPin and records it in mapMarkerArray so clearPins can
     * remove it; only loadMap calls this, once.
     */
    private void displaySavedPins()
    {
        // Build a query to pull in all the pins from local datastore
        RealmResults<UserPin> userPins = realm.where(UserPin.class).findAll();

        // add a marker for each saved pin
        for (UserPin userPin : userPins)
        {
            // The pin's label becomes the marker title, so an empty label gives a marker with an
            // empty title.
            Marker pin = mMap.addMarker(new MarkerOptions().position(new LatLng(userPin.getLatitude(), userPin.getLongitude())).title(userPin.getLabel()));
            mapMarkerArray.add(pin);
        }
    }

    /**
     * Removes the markers first, then deletes every UserPin row in one write transaction. That
     * change reaches realmListener while it is registered, and the list is rebuilt without pins.
     */
    private void clearPins()
    {
        for (Marker marker : mapMarkerArray)
        {
            marker.remove(); // remove the marker from the map
        }

        mapMarkerArray.clear();

        // need to start a transaction to clear the local store
        realm.beginTransaction();
        RealmResults<UserPin> userPins = realm.where(UserPin.class).findAll();
        // clear on RealmResults deletes the matching objects from the Realm itself, not just from
        // this results list.
        userPins.clear();
        realm.commitTransaction();
    }

    private void dropPin (String pinLabel)
    {
        // A pin is dropped only while the my-location layer is on and has a fix. Otherwise the tap
        // does nothing and nothing is stored.
        if (mMap.isMyLocationEnabled() && mMap.getMyLocation() != null)
        {
            // The same my-location fix gives both the marker position and the stored coordinates,
            // so the saved pin matches what is drawn.
            Marker pin = mMap.addMarker(new MarkerOptions().position(new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude())).title(pinLabel));
            mapMarkerArray.add(pin);

            // store the pin in local datastore
            realm.beginTransaction();
            // createObject must run inside the open write transaction; the object is filled in and
            // committed in the same transaction.
            UserPin userPinObject = realm.createObject(UserPin.class);
            userPinObject.setLatitude(mMap.getMyLocation().getLatitude());
            userPinObject.setLongitude(mMap.getMyLocation().getLongitude());
            userPinObject.setLabel(pinLabel);
            realm.commitTransaction();
        }
    }

    private void dropPinConfirm ()
    {
        // Asks for a pin label. Only the Drop Pin button calls dropPin, with whatever text was
        // entered, which may be empty.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("Drop Pin");
        alert.setMessage("Create Label for Pin");

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        alert.setView(input);

        // Reads the field when the button is pressed, so the label is the text at that moment.
        alert.setPositiveButton("Drop Pin", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                // call the drop pin with the value of the field
                dropPin (value);
            }
        });

        // Cancel stores nothing; the dialog closes on either button.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });


        alert.show();
    }

    private void showMapFAQs()
    {
        // A full-screen dialog is built from the friend finder FAQ layout and adapter, and its
        // title is changed for the map.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen); // make sure dialog is fullscreen with no title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then set as the dialog content, so the lookups below
        // search the dialog's views.
        View faqView = inflater.inflate(R.layout.dialog_friend_finder_faqs, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(faqView);

        ListView lv = ((ListView) dialog.findViewById(R.id.faqListView));
        TextView textView = ((TextView) dialog.findViewById(R.id.textView));
        textView.setText("Festival Map FAQs"); // set the custom title

        // Create and set the list adapter to display the faqs
        FriendFinderFAQAdapter adapter = new FriendFinderFAQAdapter(getActivity());
        lv.setAdapter(adapter);

        // build the map to show in the adapter
        List<Map<String, String>> faqsArray = new ArrayList<Map<String, String>>();

        // Each entry is a one-key map from question to answer, and the list order is the display
        // order.
        Map<String, String> faqsMap0 = new HashMap<String, String>();
        faqsMap0.put("What is the difference between the live and detail maps?",
                "The live map uses a standard global positioning system (GPS) to show your approximate location on the map in relation to many of the festival features e.g. stages, camping, food, etc.   The detail map is a detailed rendering of the festival grounds and is a good alternative to the live map if you are experiencing connectivity issues with the live map.  Note that this detail map will not display your location or any live coordinates but can be pinched and zoomed to see different locations.");
        faqsArray.add(faqsMap0);

        Map<String, String> faqsMap1 = new HashMap<String, String>();
        faqsMap1.put("How do I navigate to different locations on the live map?",
                "To navigate to different locations simply scroll to the specific place you are looking for from the list below the live map and press on the location.  The map will automatically center to display your selected location.");
        faqsArray.add(faqsMap1);

        Map<String, String> faqsMap2 = new HashMap<String, String>();
        faqsMap2.put("Can I drop a pin to remember a specific location on the live map?",
                "Yes you can drop a pin on an unlimited number of locations and also name them e.g. “my camping spot” or “where my car is parked”, etc.  To place a pin on the map simply press the blue pin icon located in the lower left hand corner of the map, give your pin a name and then the pin will be saved in your current location.   To remove all pins on the map press the no pins icon located below the blue pin icon and all of your pin locations will be removed");
        faqsArray.add(faqsMap2);

        Map<String, String> faqsMap3 = new HashMap<String, String>();
        faqsMap3.put("How do I know where I am located on the live map?",
                "To find your location press on the compass icon located in the lower right hand corner of the map.  The map will automatically center and display a blue dot showing your specific location.");
        faqsArray.add(faqsMap3);

        Map<String, String> faqsMap4 = new HashMap<String, String>();
        faqsMap4.put("How can I enable the map compass on the live map?",
                "To enable the compass feature on the map simply press the compass icon in the lower right of the map two times.  Once activated you will see a blue dot showing your location with an arrow showing your relative direction.  Note that it is highly recommended that you hold your phone horizontally (flat on your hand) to improve compass accuracy.  To turn off the compass simply press the compass icon again and the blue arrow will disappear showing that the compass is disabled.");
        faqsArray.add(faqsMap4);

        Map<String, String> faqsMap5 = new HashMap<String, String>();
        faqsMap5.put("What do I do if the live map is not loading correctly or is taking too long?",
                "In the event of an unforeseen issue or connectivity problems with your cellular reception you may use the detail map instead.  Note that this static map will not display your location or any live coordinates but can be pinched and zoomed to see different locations.");
        faqsArray.add(faqsMap5);

        Map<String, String> faqsMap6 = new HashMap<String, String>();
        faqsMap6.put("Is there a full screen version of the map?",
                "Yes, to activate the full screen version of the map simply press the expand icon (two arrows) found in the upper left corner of the map and the map will expand to full screen.  To close full screen press the same button and the map will collapse again.");
        faqsArray.add(faqsMap6);

        Map<String, String> faqsMap7 = new HashMap<String, String>();
        faqsMap7.put("How accurate is the live map?",
                "The map uses your phone’s cellular reception combined with a standard global positioning system (GPS).  Your location is generally accurate within a radius of approximately 500-1000 feet (depending upon your cellular reception and other possible disruptions).   If you think your location may not be accurate you can try turning your cellular service off then back on again then restarting the app.");
        faqsArray.add(faqsMap7);

        // store the faqs
        adapter.setData(faqsArray);
        // The adapter is attached before its data is set, so this notify redraws the list with the
        // FAQ entries.
        adapter.notifyDataSetChanged();

        // set up close button listener
        ImageButton closeButton =  (ImageButton) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The button's selected state records whether the listener is registered: selecting registers
     * for rotation-vector events at game rate, deselecting unregisters. While registered, each
     * event rotates the camera through onSensorChanged.
     */
    private void compassChanged () {
        // toggle the compass on or off when the compass button is tapped
        if (compassButton.isSelected()) {
            compassButton.setSelected(false);
            mSensorManager.unregisterListener(MapFragment.this);
        } else {
            compassButton.setSelected(true);

            if (mSensorManager != null) {
                // The registration is skipped when mSensorManager is null, but the button still
                // shows as selected.
                mSensorManager.registerListener(MapFragment.this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only rotation-vector events are used, and the check drops any other sensor type.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            float[] orientation = new float[3];
            SensorManager.getOrientation(mRotationMatrix, orientation);
            // orientation[0] is the azimuth in radians. Example: pi/2 radians gives 90 degrees,
            // and mDeclination is added to that to give the bearing.
            float bearing = (float) Math.toDegrees(orientation[0]) + mDeclination;
            updateCamera(bearing);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void updateCamera(float bearing) {

        // The current camera position is copied with only the bearing replaced, so target, zoom
        // and tilt stay as they are; moveCamera applies it at once without animation.
        CameraPosition oldPos = mMap.getCameraPosition();
        CameraPosition pos = CameraPosition.builder(oldPos).bearing(bearing).build();
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    @Override
    public void onDestroyView() {
        // The sensor listener is removed here as well as by the compass button, so no events reach
        // the fragment after its view is gone.
        super.onDestroyView();
        // The compass ends with its button.
        mSensorManager.unregisterListener(this);

        // Looks for a map fragment by the festival_map id in the activity's own fragment manager
        // and removes it when one is found.
        com.google.android.gms.maps.MapFragment gmsMapFragment = ((com.google.android.gms.maps.MapFragment) getActivity().getFragmentManager()
                .findFragmentById(R.id.festival_map));
        if (gmsMapFragment != null)
        {
            getActivity().getFragmentManager().beginTransaction().remove(gmsMapFragment).commit();
        }

        parentView = null;
        parentActivity = null; // used to ensure all views are removed when we leave a fragment
    }

    @Override
    public void onDestroy()
    {
        // Closes the Realm opened in onAttach; no query or transaction in this class may run after
        // this.
        super.onDestroy();
        realm.close();
    }
}
