/*
 * Fetches event content from HTTP endpoints and Parse classes and copies it into the local Realm
 * database. A singleton keeps the first Context it is given and uses it for resource strings,
 * shared preferences and dialogs. Each public download method either starts a private AsyncTask,
 * which reads a JSON body on a background thread, or runs a Parse query with a callback. Most
 * imports open a Realm transaction, clear every stored object of one type, recreate those objects
 * from the response and commit. Some then set flags from user tables that the import leaves alone.
 * The lineup download is gated by a first-run preference key and a last-modified check, and the
 * force-update check can show a store dialog that cannot be cancelled.
 */
package com.quarotor.events.model;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.quarotor.events.R;
import com.quarotor.events.soniclights.SonicLights;
import com.quarotor.events.utility.Utility;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WebService {

    /**
     * Holds the last force-update dialog so that a second check does not open another while the
     * first is still showing. It is replaced by each new dialog and never set back to null.
     */
    private AlertDialog updateDialog = null;

    /**
     * Static, and set only when the singleton is first created. Every later getInstance call
     * returns the same instance and ignores its argument, so all tasks, preference reads, resource
     * lookups and dialogs use this first context.
     */
    private static Context activityContext;
    private static WebService mInstance = null;

    private WebService() {

    }

    /**
     * Creates the instance lazily on the first call; that call alone decides the context used by
     * every download method below.
     */
    public static WebService getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new WebService();
            activityContext = context;
        }

        return mInstance;
    }

    /**
     * The result is handled in AsyncForceUpdateData.onPostExecute, which runs on the main thread
     * after the background request ends.
     */
    public void downloadForceUpdate() {
        new AsyncForceUpdateData().execute(new String[]{activityContext.getString(R.string.force_update_api)});
    }

    public void downloadAndImportLineupDataIfNeeded() {

        // The same preference file, "com.quarotor", also holds lastModifiedDate and
        // sonicLightsBeacons, written by the tasks and callbacks below.
        SharedPreferences prefs = activityContext.getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
        // The key "1.0.0" only marks that the first-run download has happened. Its stored value
        // "1" is never read; only whether the key is present matters.
        String timeStampId = "1.0.0";

        // First run: store the marker and fetch the lineup straight away. Later runs ask the
        // last-modified endpoint first, and AsyncLastModifiedData fetches the lineup only when the
        // served date differs from the saved one or none is saved. The first-run branch saves no
        // lastModifiedDate, so the second run finds none and downloads the lineup again.
        if (!prefs.contains(timeStampId)) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(timeStampId, "1");
            // commit writes synchronously, so the marker is stored before the download task is
            // started.
            editor.commit();

            downloadAndImportLineupData();

        } else {

            // The check runs in the background. This method returns at once and does not know
            // whether a lineup download will follow.
            new AsyncLastModifiedData().execute(new String[]{ activityContext.getString(R.string.last_modified_api)});

        }

    }

    public void downloadAndImportDiscoveryData() {

        // Rebuilds the Discovery and LineupPromo tables from the discovery endpoint. The two
        // tables are filled independently, from sections of different types.
        new AsyncDiscoveryData().execute(new String[]{activityContext.getString(R.string.discovery_api)});

    }

    public void downloadAndImportLineupData() {

        // Called directly on first run and by AsyncLastModifiedData from its background thread.
        // Each call starts a new task, and two running tasks would each clear and rebuild the same
        // tables.
        new AsyncLineupData().execute(new String[]{activityContext.getString(R.string.app_data_api)});

    }

    /**
     * Replaces every stored Landmark with landmarks parsed from the KML text on each Parse
     * "Landmark" object. On a query error the callback does nothing and the stored landmarks stay
     * as they were.
     */
    public void downloadAndImportMapLandmarks() {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Landmark");
        query.findInBackground(new FindCallback<ParseObject>() {

            public void done(List<ParseObject> objects, ParseException e) {

                if (e == null) {

                    // Clearing and inserting happen inside one transaction, so the removal and the
                    // new landmarks are committed together after every object has been processed.
                    Realm backgroundRealm = Realm.getDefaultInstance();

                    backgroundRealm.beginTransaction();
                    RealmResults<Landmark> existingLandmark = backgroundRealm.where(Landmark.class)
                            .findAll();
                    existingLandmark.clear();

                    for (final ParseObject mapLandmark : objects) {

                        String kml = mapLandmark.getString("KML");
                        // A landmark without KML text has nothing to parse.
                        if (kml == null) {
                            continue;
                        }

                        try {

                            // A fresh namespace-aware pull parser is made for each object, so
                            // parser state never leaks between KML documents; element names are
                            // compared by local name.
                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            factory.setNamespaceAware(true);
                            XmlPullParser xpp = factory.newPullParser();

                            // XML or IO errors, or a coordinate that is not a number, in one
                            // object's KML are swallowed below. Landmarks already created from
                            // that KML stay, and the loop moves on to the next object.
                            xpp.setInput(new StringReader(kml));
                            int eventType = xpp.getEventType();

                            // State for the pull loop: the two flags say whether the parser is
                            // inside a Placemark or a PolyStyle, lastElement names the tracked
                            // element whose text comes next, and name, coordinates and styleUrl
                            // collect one placemark's values until a landmark is created.
                            boolean reachedPlacemark = false;
                            boolean reachedPolyStyle = false;

                            String lastElement = "";
                            String name = "";
                            String coordinates = "";
                            String style = "";
                            String styleUrl = "";

                            PolygonOptions polygonOptions = new PolygonOptions();
                            // Each entry maps one Style id to the color text of its PolyStyle.
                            // Styles must come before the placemarks that use them, because a
                            // landmark takes its color at the moment it is created.
                            List<Map<String, String>> colorArray = new ArrayList<Map<String, String>>();

                            while (eventType != XmlPullParser.END_DOCUMENT) {

                                if (eventType == XmlPullParser.START_DOCUMENT) {
                                } else if (eventType == XmlPullParser.START_TAG) {

                                    // Inside a Placemark, each start tag either selects name,
                                    // coordinates or styleUrl or clears lastElement. Only text
                                    // that directly follows one of those three tags is taken.
                                    if (reachedPlacemark) {

                                        if (xpp.getName().equals("name")) {
                                            lastElement = "name";
                                        } else if (xpp.getName().equals("coordinates")) {
                                            lastElement = "coordinates";
                                        } else if (xpp.getName().equals("styleUrl")) {
                                            lastElement = "styleUrl";
                                        } else {
                                            lastElement = "";
                                        }

                                    }

                                    // Checked after the placemark branch, so inside a PolyStyle a
                                    // color start tag sets lastElement even when a Placemark is
                                    // also open.
                                    if (reachedPolyStyle) {

                                        if (xpp.getName().equals("color")) {
                                            lastElement = "color";
                                        }

                                    }

                                    if (xpp.getName().equals("Placemark")) {
                                        reachedPlacemark = true;
                                    }

                                    // The first attribute of Style is taken as its id; for example
                                    // id="area1" gives "area1". It stays current until the next
                                    // Style tag and keys every color collected after it.
                                    if (xpp.getName().equals("Style")) {
                                        style = xpp.getAttributeValue(0);
                                    }

                                    if (xpp.getName().equals("PolyStyle")) {
                                        reachedPolyStyle = true;
                                    }

                                } else if (eventType == XmlPullParser.END_TAG) {

                                    // Leaving a Placemark drops a half-collected name or
                                    // coordinates, so a placemark missing one of them creates
                                    // nothing. styleUrl is not reset here and can carry into the
                                    // next placemark if that one has none of its own.
                                    if (xpp.getName().equals("Placemark")) {

                                        reachedPlacemark = false;
                                        name = "";
                                        coordinates = "";

                                    }

                                    if (xpp.getName().equals("PolyStyle")) {
                                        reachedPolyStyle = false;
                                    }

                                } else if (eventType == XmlPullParser.TEXT) {

                                    // A TEXT event is also reported for whitespace between tags.
                                    // Such text is ignored because lastElement is empty at that
                                    // point.
                                    if (lastElement.equals("name")) {

                                        name = xpp.getText();

                                    } else if (lastElement.equals("coordinates")) {

                                        // The whole coordinates text is what the landmark stores.
                                        // It is split into lines, and each line with exactly two
                                        // comma parts is read as longitude then latitude:
                                        // "-0.12,51.5" gives latitude 51.5 and longitude -0.12. A
                                        // three-part line such as "-0.12,51.5,0" is skipped. A
                                        // part that is not a number throws NumberFormatException,
                                        // which is caught below.
                                        coordinates = xpp.getText();
                                        String[] coordinatesArray = coordinates.split("\\r?\\n");

                                        double coordinateCount = 0;
                                        double latitudeSum = 0;
                                        double longitudeSum = 0;

                                        PolygonOptions path = new PolygonOptions();

                                        for (String coordinate : coordinatesArray) {
                                            String[] coordinateArray = coordinate.split(",");
                                            if (coordinateArray.length == 2) {

                                                coordinateCount++;

                                                double latitude = Double.parseDouble(coordinateArray[1]);
                                                double longitude = Double.parseDouble(coordinateArray[0]);

                                                latitudeSum += latitude;
                                                longitudeSum += longitude;

                                                path.add(new LatLng(latitude, longitude));

                                            }
                                        }

                                    } else if (lastElement.equals("color")) {

                                        // One small map per color, keyed by the current Style id.
                                        // Two styles with the same id give two entries, and the
                                        // later one wins when colors are applied.
                                        Map<String, String> colorMap = new HashMap<>();
                                        colorMap.put(style, xpp.getText());
                                        colorArray.add(colorMap);

                                    } else if (lastElement.equals("styleUrl")) {

                                        // Drops the first character of the style reference, so
                                        // "#area1" becomes "area1" and can match a Style id
                                        // collected above. Empty text here would throw
                                        // StringIndexOutOfBoundsException, which none of the catch
                                        // blocks below handles.
                                        styleUrl = xpp.getText().substring(1);

                                    }

                                    // Cleared after any text, so that later text, such as
                                    // whitespace before the next tag, cannot overwrite the value
                                    // just read.
                                    lastElement = "";

                                    // The landmark is created as soon as name and coordinates are
                                    // both set. In the usual order name, styleUrl, coordinates the
                                    // style is already known; a styleUrl that comes after the
                                    // coordinates arrives too late for that landmark. If several
                                    // collected colors match, the last one set wins.
                                    if (!name.equals("") && !coordinates.equals("")) {

                                        final Landmark landmark = backgroundRealm.createObject(Landmark.class);
                                        landmark.setName(name);
                                        landmark.setPath(coordinates);

                                        for (Map<String, String> color : colorArray) {

                                            for (String key : color.keySet()) {

                                                if (styleUrl.equals(key)) {
                                                    String c = color.get(key);
                                                    landmark.setColor(c);
                                                }

                                            }

                                        }

                                        // Reset so that later text events inside the same
                                        // placemark cannot create a second landmark from the same
                                        // values.
                                        name = "";
                                        coordinates = "";
                                        styleUrl = "";
                                    }

                                }
                                eventType = xpp.next();
                            }

                        } catch (XmlPullParserException x) {

                        } catch (IOException ex) {

                        } catch (NumberFormatException n) {

                        }

                    }

                    // The single commit makes the cleared table and every landmark created above
                    // visible together.
                    backgroundRealm.commitTransaction();

                    if (backgroundRealm != null) {
                        backgroundRealm.close();
                    }

                }

            }

        });

    }

    /**
     * Replaces every stored BeaconAlert with one alert per Parse "BeaconAlert" object, copying
     * only the fields present on it. The listener is called whether the query failed or not, so it
     * cannot tell the two cases apart. On failure the stored alerts are unchanged.
     */
    public void downloadAndImportBeaconAlerts(final OnBeaconAlertDownloadCompleteListener listener) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("BeaconAlert");
        query.findInBackground(new FindCallback<ParseObject>() {

            public void done(List<ParseObject> objects, ParseException e) {

                if (e == null) {

                    Realm backgroundRealm = Realm.getDefaultInstance();

                    backgroundRealm.beginTransaction();
                    RealmResults<BeaconAlert> existingBeaconAlerts = backgroundRealm.where(BeaconAlert.class)
                            .findAll();

                    existingBeaconAlerts.clear();

                    for (final ParseObject beaconAlert : objects) {

                        // Created before any field check, so an object with none of the fields
                        // still yields an alert with default values.
                        BeaconAlert newBeaconAlert = backgroundRealm.createObject(BeaconAlert.class);

                        // get is tested first because getInt returns 0 for a missing field; with
                        // the check, an absent major leaves the Realm default.
                        if (beaconAlert.get("major") != null) {
                            newBeaconAlert.setMajor(beaconAlert.getInt("major"));
                        }

                        if (beaconAlert.get("title") != null) {
                            newBeaconAlert.setTitle(beaconAlert.getString("title"));
                        }

                        if (beaconAlert.get("message") != null) {
                            newBeaconAlert.setMessage(beaconAlert.getString("message"));
                        }

                        if (beaconAlert.get("category") != null) {
                            newBeaconAlert.setCategory(beaconAlert.getString("category"));
                        }

                        if (beaconAlert.get("url") != null) {
                            newBeaconAlert.setUrl(beaconAlert.getString("url"));
                        }

                    }

                    backgroundRealm.commitTransaction();
                    // Prints the committed alerts to standard output before the Realm is closed.
                    System.out.println(backgroundRealm.where(BeaconAlert.class).findAll());

                    if (backgroundRealm != null) {
                        backgroundRealm.close();
                    }

                }

                listener.onBeaconAlertDownloadComplete();

            }

        });

    }

    public void downloadAndImportSponsorshipData() {

        new AsyncSponsorshipData().execute(new String[]{activityContext.getString(R.string.sponsorship_api)});

    }

    public void downloadAndStartSonicLights() {

        // Runs only when the soniclights string resource equals "1"; any other value skips both
        // Parse queries below.
        if (activityContext.getString(R.string.soniclights) != null && activityContext.getString(R.string.soniclights).equals("1")) {

            ParseQuery<ParseObject> query = ParseQuery.getQuery("SonicLights");
            query.findInBackground(new FindCallback<ParseObject>() {

                public void done(List<ParseObject> objects, ParseException e) {

                    if (e == null) {

                        if (objects.size() > 0) {

                            // Only the first returned object is used; any others are ignored.
                            ParseObject sonicLightsObject = objects.get(0);

                            // Both dates must be present, or SonicLights is not started. The
                            // Setting query below still runs either way.
                            if (sonicLightsObject.get("startDate") != null && sonicLightsObject.get("endDate") != null) {

                                DateFormat df = DateFormat.getTimeInstance();
                                df.setTimeZone(TimeZone.getTimeZone("gmt"));

                                Date sonicLightsUTCStartDate = (Date) sonicLightsObject.get("startDate");
                                Date sonicLightsUTCEndDate = (Date) sonicLightsObject.get("endDate");
                                // The campaign id is the app name with spaces removed and
                                // lowercased, so "Big Event" becomes "bigevent".
                                String campaignId = activityContext.getString(R.string.app_name).replace(" ","").toLowerCase();

                                // The mode is set on the shared instance before start is called,
                                // so start sees socket mode.
                                SonicLights.sharedSonicLights().mode = SonicLights.signalMode.socketMode;
                                SonicLights.sharedSonicLights().start(campaignId, sonicLightsUTCStartDate, sonicLightsUTCEndDate, activityContext);

                            }

                        }

                        // Nested inside the first callback, so it runs only after the SonicLights
                        // query succeeded, whatever that query returned.
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Setting");
                        query.findInBackground(new FindCallback<ParseObject>() {

                            public void done(List<ParseObject> objects, ParseException e) {

                                if (e == null) {

                                    for (ParseObject setting : objects) {

                                        // Each matching setting overwrites the stored value, so
                                        // with duplicates the last one in the results wins.
                                        if (setting.get("settingName") != null && setting.get("settingValue") != null && setting.get("settingName").equals("sonicLightsBeacons")) {

                                            // settingValue must be a decimal integer string, so
                                            // "3" is stored as 3. Any other text throws
                                            // NumberFormatException inside the callback, and
                                            // nothing is stored.
                                            int settingValue = Integer.valueOf(setting.getString("settingValue"));

                                            SharedPreferences prefs = activityContext.getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor ed = prefs.edit();
                                            ed.putInt("sonicLightsBeacons", settingValue);
                                            ed.commit();

                                        }

                                    }

                                }

                            }
                        });

                    }

                }
            });

        }

    }

    /**
     * Replaces every stored ScavengerHuntChallenge with the Parse "ScavengerHuntChallenges"
     * objects, sorted by the active field in descending order, and then marks the ones the user
     * has completed.
     */
    public void downloadAndImportScavengerHuntChallenges(final OnScavengerHuntChallengesDownloadCompleteListener listener) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("ScavengerHuntChallenges");
        query.orderByDescending("active");
        query.findInBackground(new FindCallback<ParseObject>() {

            public void done(List<ParseObject> objects, ParseException e) {

                if (e == null) {

                    // One Realm instance serves both transactions below and is closed only after
                    // the second commit.
                    final Realm backgroundRealm = Realm.getDefaultInstance();

                    backgroundRealm.beginTransaction();
                    RealmResults<ScavengerHuntChallenge> existingScavengerHuntChallenges = backgroundRealm.where(ScavengerHuntChallenge.class)
                            .findAll();

                    existingScavengerHuntChallenges.clear();

                    for (ParseObject scavengerHuntChallenge : objects) {

                        final ScavengerHuntChallenge newScavengerHuntChallenge = backgroundRealm.createObject(ScavengerHuntChallenge.class);

                        // The Parse objectId is copied so that the challenge can be matched with
                        // ScavengerHuntCompleted records in the second transaction.
                        newScavengerHuntChallenge.setObjectId(scavengerHuntChallenge.getObjectId());

                        if (scavengerHuntChallenge.get("title") != null) {
                            newScavengerHuntChallenge.setChallengeTitle(scavengerHuntChallenge.getString("title"));
                        }

                        if (scavengerHuntChallenge.get("description") != null) {
                            newScavengerHuntChallenge.setChallengeDescription(scavengerHuntChallenge.getString("description"));
                        }

                        if (scavengerHuntChallenge.get("type") != null) {
                            newScavengerHuntChallenge.setType(scavengerHuntChallenge.getString("type"));
                        }

                        if (scavengerHuntChallenge.get("photo") != null) {

                            // Only the file's URL is stored; the photo itself is not downloaded
                            // here.
                            ParseFile photoFile = (ParseFile) scavengerHuntChallenge.get("photo");
                            String photoFileUrl = photoFile.getUrl();

                            newScavengerHuntChallenge.setPhoto(photoFileUrl);

                        }

                        if (scavengerHuntChallenge.get("points") != null) {
                            newScavengerHuntChallenge.setPoints(scavengerHuntChallenge.getInt("points"));
                        }

                        if (scavengerHuntChallenge.get("tweetMessage") != null) {
                            newScavengerHuntChallenge.setTweetMessage(scavengerHuntChallenge.getString("tweetMessage"));
                        }

                        if (scavengerHuntChallenge.get("locationLat") != null) {
                            newScavengerHuntChallenge.setLocationLat(scavengerHuntChallenge.getDouble("locationLat"));
                        }

                        if (scavengerHuntChallenge.get("locationLon") != null) {
                            newScavengerHuntChallenge.setLocationLon(scavengerHuntChallenge.getDouble("locationLon"));
                        }

                        if (scavengerHuntChallenge.get("beaconMajor") != null) {
                            newScavengerHuntChallenge.setBeaconMajor(scavengerHuntChallenge.getInt("beaconMajor"));
                        }

                        if (scavengerHuntChallenge.get("tweetWithPhoto") != null) {
                            newScavengerHuntChallenge.setTweetWithPhoto(scavengerHuntChallenge.getBoolean("tweetWithPhoto"));
                        }

                        if (scavengerHuntChallenge.get("usesBeacons") != null) {
                            newScavengerHuntChallenge.setUsesBeacons(scavengerHuntChallenge.getBoolean("usesBeacons"));
                        }

                        if (scavengerHuntChallenge.get("active") != null) {
                            newScavengerHuntChallenge.setActive(scavengerHuntChallenge.getBoolean("active"));
                        }

                        if (scavengerHuntChallenge.get("visible") != null) {
                            newScavengerHuntChallenge.setVisible(scavengerHuntChallenge.getBoolean("visible"));
                        }

                        if (scavengerHuntChallenge.get("date") != null) {
                            newScavengerHuntChallenge.setDate(scavengerHuntChallenge.getDate("date"));
                        }

                    }

                    backgroundRealm.commitTransaction();

                    // Second transaction, after the new challenges are committed: completed is set
                    // on each challenge whose objectId has a ScavengerHuntCompleted record. Those
                    // records are not cleared by this import, so completion carries over to the
                    // recreated challenges.
                    backgroundRealm.beginTransaction();

                    RealmResults<ScavengerHuntChallenge> allScavengerHuntChallenges = backgroundRealm.where(ScavengerHuntChallenge.class)
                            .findAll();

                    for (int j = 0; j < allScavengerHuntChallenges.size(); j++) {

                        ScavengerHuntChallenge challenge = allScavengerHuntChallenges.get(j);
                        String challengeObjectId = challenge.getObjectId();
                        RealmResults<ScavengerHuntCompleted> completedChallenges = backgroundRealm.where(ScavengerHuntCompleted.class)
                                .equalTo("objectId", challengeObjectId)
                                .findAll();

                        if (completedChallenges.size() > 0) {
                            challenge.setCompleted(true);
                        }
                    }

                    backgroundRealm.commitTransaction();
                    System.out.println(backgroundRealm.where(ScavengerHuntChallenge.class).findAll());

                    if (backgroundRealm != null) {
                        backgroundRealm.close();
                    }

                }

                // Called even when the query failed; in that case the stored challenges are
                // unchanged.
                listener.onScavengerHuntChallengesDownloadComplete();

            }

        });

    }

    /**
     * Appends the current time in milliseconds as a timestamp query parameter, so each impression
     * request has a different URL.
     */
    public void sponsorshipImpression(String url) {
        // Timestamp
        Calendar cal = Calendar.getInstance();
        new AsyncSponsorshipImpression().execute(new String[]{url + "?timestamp=" + cal.getTimeInMillis()});
    }

    /**
     * Sends one GET for a sponsorship impression. The result list is empty on success and null on
     * any error, and onPostExecute does nothing with it.
     */
    private class AsyncSponsorshipImpression extends AsyncTask<String, Void, List<String>> {

        @Override
        protected void onPostExecute(List<String> result)
        {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(String... params) {

            List<String> result = new ArrayList<String>();

            try {

                URL u = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                // Every task in this class sends the same User-Agent header.
                conn.setRequestProperty("User-Agent", "EventsApp/1.0");

                // getInputStream is what actually sends the request. The body is never read,
                // and closing the stream releases the connection.
                conn.getInputStream().close();

            } catch (Throwable t) {
                t.printStackTrace();
                result = null;
            }

            return result;

        }

        private String getResponseText(InputStream inStream) {
            return new Scanner(inStream).useDelimiter("\\A").next();
        }

    }

    /**
     * Downloads the sponsorship JSON and replaces every stored Sponsorship with one object per ad.
     * Each entry of sponsorshipDetail gives a location, and every ad in its ads array becomes a
     * Sponsorship with that location.
     */
    private class AsyncSponsorshipData extends AsyncTask<String, Void, List<String>> {

        @Override
        protected void onPostExecute(List<String> result)
        {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(String... params) {

            List<String> result = new ArrayList<String>();
            Realm backgroundRealm = null;

            try {

                backgroundRealm = Realm.getDefaultInstance();

                URL u = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "EventsApp/1.0");

                // The old sponsorships are cleared before the body is read. The request itself
                // goes out at getInputStream below, so a network error there also ends in the
                // catch block.
                backgroundRealm.beginTransaction();
                RealmResults<Sponsorship> existingSponsors = backgroundRealm.where(Sponsorship.class)
                        .findAll();

                existingSponsors.clear();

                InputStream in = new BufferedInputStream(conn.getInputStream());
                JSONObject jsonObject = new JSONObject(getResponseText(in));

                // getJSONArray throws JSONException for a missing key instead of returning null,
                // so a body without sponsorshipDetail goes straight to the catch.
                if (jsonObject != null && jsonObject.getJSONArray("sponsorshipDetail") != null) {

                    JSONArray detailsArray = jsonObject.getJSONArray("sponsorshipDetail");

                    for (int dg = 0; dg < detailsArray.length(); dg++) {

                        JSONObject jsonDetails = detailsArray.getJSONObject(dg);
                        // getString also throws for a missing key. One detail without location, or
                        // one ad without sponsorName, image, clickThru or impression, aborts the
                        // whole import.
                        String location = jsonDetails.getString("location");

                        if (jsonDetails.getJSONArray("ads") != null) {

                            JSONArray adsArray = jsonDetails.getJSONArray("ads");

                            for (int ad = 0; ad < adsArray.length(); ad++) {

                                JSONObject jsonAds = adsArray.getJSONObject(ad);

                                // Created before its fields are read, but a later throw rolls this
                                // object back together with the rest of the transaction.
                                final Sponsorship newSponsorship = backgroundRealm.createObject(Sponsorship.class);

                                newSponsorship.setLocation(location);

                                String name = jsonAds.getString("sponsorName");
                                if (name != null) {
                                    newSponsorship.setName(name);
                                }

                                String image = jsonAds.getString("image");
                                if (image != null) {
                                    newSponsorship.setImage(image);
                                }

                                String clickThru = jsonAds.getString("clickThru");
                                if (clickThru != null) {
                                    newSponsorship.setClickThru(clickThru);
                                }

                                String impression = jsonAds.getString("impression");
                                if (impression != null) {
                                    newSponsorship.setImpression(impression);
                                }

                            }

                        }

                    }

                }

                backgroundRealm.commitTransaction();
                // Prints the stored BeaconAlertReceived objects after the commit.
                System.out.println(backgroundRealm.where(BeaconAlertReceived.class).findAll());

            } catch (Throwable t) {

                // An exception after the clear lands here, and cancelling puts back the
                // sponsorships stored before the import.
                if (backgroundRealm != null) {
                    backgroundRealm.cancelTransaction();
                }

                t.printStackTrace();
                result = null;

            } finally {
                if (backgroundRealm != null) {
                    backgroundRealm.close();
                }
            }

            return result;

        }

        private String getResponseText(InputStream inStream) {
            // The \A delimiter matches only at the start of the input, so next returns the whole
            // body as one token. An empty body throws NoSuchElementException, which the caller's
            // catch turns into a null result.
            return new Scanner(inStream).useDelimiter("\\A").next();
        }

    }

    /**
     * Downloads the lineup JSON. The first transaction rebuilds artists, social links, venues,
     * shows and the info menu. The second links each show to its artist and venue and sets the
     * user's schedule and alert flags. The third deletes schedule entries whose show no longer
     * exists.
     */
    private class AsyncLineupData extends AsyncTask<String, Void, List<String>> {

        @Override
        protected void onPostExecute(List<String> result)
        {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(String... params) {

            List<String> result = new ArrayList<String>();
            Realm backgroundRealm = null;

            try {

                backgroundRealm = Realm.getDefaultInstance();
                URL u = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "EventsApp/1.0");

                InputStream in = new BufferedInputStream(conn.getInputStream());

                JSONObject jsonObject = new JSONObject(getResponseText(in));

                if (jsonObject != null) {

                    // Everything up to the first commit is one transaction, so artists, venues,
                    // shows and the menu become visible together. Every getJSONObject,
                    // getJSONArray or getString call throws on a missing key, which ends the
                    // import in the catch below.
                    backgroundRealm.beginTransaction();
                    if (jsonObject.getJSONObject("artists") != null) {

                        JSONObject artistsDict = jsonObject.getJSONObject("artists");
                        JSONObject jsonArtistAlpha = null; 

                        // alphabetical is read before the data array because each artist's letter
                        // is looked up in it while that artist is being created.
                        if (artistsDict.getJSONObject("alphabetical") != null) {
                            
                            jsonArtistAlpha = artistsDict.getJSONObject("alphabetical");

                        }
                        
                        if (artistsDict.getJSONArray("data") != null) {

                            JSONArray jsonArtistArray = artistsDict.getJSONArray("data");

                            RealmResults<Artist> existingArtists = backgroundRealm.where(Artist.class)
                                    .findAll();

                            // Social links are cleared together with artists because every link is
                            // recreated from its artist's links array, and stored links point to
                            // their artist only through artistId.
                            existingArtists.clear();

                            RealmResults<SocialLink> existingSocialLinks = backgroundRealm.where(SocialLink.class)
                                    .findAll();

                            existingSocialLinks.clear();

                            for (int i = 0; i < jsonArtistArray.length(); i++) {

                                JSONObject jsonArtist = (JSONObject) jsonArtistArray.get(i);

                                final Artist newArtist = backgroundRealm.createObject(Artist.class);

                                if (jsonArtist.getString("id") != null) {
                                    newArtist.setId(jsonArtist.getString("id"));
                                }

                                if (jsonArtist.getString("title") != null) {
                                    newArtist.setTitle(jsonArtist.getString("title"));
                                }

                                if (jsonArtist.getString("subtitle") != null) {
                                    newArtist.setSubtitle(jsonArtist.getString("subtitle"));
                                }

                                if (jsonArtist.getString("imageURL") != null) {
                                    newArtist.setImageURL(jsonArtist.getString("imageURL"));
                                }

                                // The nested artistDetail, main, generics and links objects must
                                // all exist, since the getters throw rather than return null.
                                if (jsonArtist.getJSONObject("artistDetail") != null) {

                                    JSONObject artistDetailDict = jsonArtist.getJSONObject("artistDetail");

                                    if (artistDetailDict.getJSONObject("main") != null) {

                                        JSONObject artistMainDict = artistDetailDict.getJSONObject("main");

                                        if (artistMainDict.getString("photocredit") != null) {
                                            newArtist.setPhotoCredit(artistMainDict.getString("photocredit"));
                                        }

                                        if (artistMainDict.getString("description") != null) {
                                            newArtist.setBio(artistMainDict.getString("description"));
                                        }

                                    }

                                    if (artistDetailDict.getJSONObject("generics") != null) {

                                        JSONObject artistGenericsDict = artistDetailDict.getJSONObject("generics");

                                        // Only generic1 is kept as the artist's generic image.
                                        if (artistGenericsDict.getString("generic1") != null) {

                                            newArtist.setGenericImageURL(artistGenericsDict.getString("generic1"));

                                        }

                                    }

                                    if (artistDetailDict.getJSONArray("links") != null) {

                                        JSONArray artistLinksArray = artistDetailDict.getJSONArray("links");

                                        for (int l = 0; l < artistLinksArray.length(); l++) {

                                            JSONObject linkDict = (JSONObject) artistLinksArray.get(l);

                                            // A SocialLink is created whenever link is present,
                                            // but its artistId, link and title are filled only
                                            // when title is present too.
                                            if (linkDict.getString("link") != null) {

                                                final SocialLink newSocialLink = backgroundRealm.createObject(SocialLink.class);

                                                if (linkDict.getString("title") != null) {

                                                    newSocialLink.setArtistId(newArtist.getId());
                                                    newSocialLink.setLink(linkDict.getString("link"));
                                                    newSocialLink.setTitle(linkDict.getString("title"));

                                                    // A link can carry an embed only when its title is
                                                    // "video" in any letter case, info.type is exactly
                                                    // "youtube" and embed is non-empty.
                                                    if (linkDict.getString("title").toLowerCase().equals("video")) {

                                                        if (linkDict.getJSONObject("info") != null) {

                                                            JSONObject infoDict = linkDict.getJSONObject("info");

                                                            if (infoDict.getString("type") != null && infoDict.getString("embed") != null) {

                                                                if (infoDict.getString("type").equals("youtube") && !infoDict.getString("embed").isEmpty()) {
                                                                    newSocialLink.setEmbed(infoDict.getString("embed"));
                                                                }

                                                            }

                                                        }

                                                    }

                                                }

                                            }

                                        }

                                    }

                                }

                                // For each artist, every letter group in alphabetical is scanned,
                                // and the letter of each group whose artists array contains this
                                // id is set; if the id appears in several groups, the last one
                                // scanned wins. Entries are compared with equals against the
                                // String id, so a numeric entry 12 never matches the id "12".
                                JSONArray jsonArrayAlpha = jsonArtistAlpha.names();
                                for (int a=0; a < jsonArrayAlpha.length(); a++) {

                                    JSONObject jsonObjectAlpha = jsonArtistAlpha.getJSONObject(jsonArrayAlpha.get(a).toString());
                                    if (jsonObjectAlpha.getString("letter") != null) {

                                        JSONArray jsonArrayArtists = jsonObjectAlpha.getJSONArray("artists");
                                        for (int aa=0; aa < jsonArrayArtists.length(); aa++)  {

                                            if (jsonArrayArtists.get(aa).equals(newArtist.getId())) {

                                                newArtist.setAlphabet(jsonObjectAlpha.getString("letter"));

                                            }

                                        }

                                    }

                                }

                            }

                        }

                    }

                    if (jsonObject.getJSONArray("venues") != null) {

                        JSONArray jsonVenueArray = jsonObject.getJSONArray("venues");

                        // Venues are linked to shows later only through their id, so stored Venue
                        // objects are plain id and title pairs.
                        RealmResults<Venue> existingVenues = backgroundRealm.where(Venue.class)
                                .findAll();

                        existingVenues.clear();

                        for (int v = 0; v < jsonVenueArray.length(); v++) {

                            JSONObject jsonVenue = (JSONObject) jsonVenueArray.get(v);

                            final Venue newVenue = backgroundRealm.createObject(Venue.class);

                            if (jsonVenue.getString("id") != null) {
                                newVenue.setId(jsonVenue.getString("id"));
                            }

                            if (jsonVenue.getString("title") != null) {
                                newVenue.setTitle(jsonVenue.getString("title"));
                            }

                        }

                    }

                    if (jsonObject.getJSONArray("shows") != null) {

                        JSONArray jsonShowArray = jsonObject.getJSONArray("shows");

                        // Shows are cleared together with artists and venues; the links between
                        // them are rebuilt in the second transaction.
                        RealmResults<Show> existingShows = backgroundRealm.where(Show.class)
                                .findAll();

                        existingShows.clear();

                        for (int v = 0; v < jsonShowArray.length(); v++) {

                            JSONObject jsonShow = (JSONObject) jsonShowArray.get(v);

                            final Show newShow = backgroundRealm.createObject(Show.class);

                            if (jsonShow.getString("id") != null) {
                                newShow.setId(jsonShow.getString("id"));
                            }

                            // The show's objectId field holds the id of its artist, which the
                            // linking pass below uses to look up the Artist.
                            if (jsonShow.getString("objectId") != null) {
                                newShow.setArtistId(jsonShow.getString("objectId"));
                            }

                            if (jsonShow.getString("title") != null) {
                                newShow.setArtistTitle(jsonShow.getString("title"));
                            }

                            if (jsonShow.getString("dateStart") != null) {
                                newShow.setDateStart(jsonShow.getString("dateStart"));
                            }

                            if (jsonShow.getString("timeStart") != null) {
                                newShow.setTimeStart(jsonShow.getString("timeStart"));
                            }

                            if (jsonShow.getString("dateEnd") != null) {
                                newShow.setDateEnd(jsonShow.getString("dateEnd"));
                            }

                            if (jsonShow.getString("timeEnd") != null) {
                                newShow.setTimeEnd(jsonShow.getString("timeEnd"));
                            }

                            if (jsonShow.getString("formattedTimeStart") != null) {
                                // The formatted start time is trimmed; the raw start and end times
                                // are stored as received.
                                newShow.setFormattedTimeStart(jsonShow.getString("formattedTimeStart").trim());
                            }

                            if (jsonShow.getString("venueId") != null) {
                                newShow.setVenueId(jsonShow.getString("venueId"));
                            }

                            // A start time from "00:" to "05:" moves dateStart back one day. For
                            // example, a dateStart whose day is 12 with timeStart "01:30" gives
                            // dayInt 11. The month is reduced by one because Calendar months start
                            // at 0, and %tF formats the result as yyyy-MM-dd, here the same year
                            // and month with day 11.
                            if (newShow.getTimeStart().startsWith("00:") || newShow.getTimeStart().startsWith("01:") || newShow.getTimeStart().startsWith("02:") || newShow.getTimeStart().startsWith("03:") || newShow.getTimeStart().startsWith("04:") || newShow.getTimeStart().startsWith("05:")){

                                String startDate = newShow.getDateStart();
                                // dateStart must start with yyyy-MM-dd. Day 0 rolls back to the
                                // last day of the month before (and of the year before), and any
                                // text after the date is kept.
                                int dayInt = Integer.valueOf(startDate.substring(8, 10)) -1;
                                String previousDate = String.format("%tF", new GregorianCalendar(Integer.valueOf(startDate.substring(0, 4)),
                                        Integer.valueOf(startDate.substring(5, 7)) - 1, dayInt));

                                // The first ten characters are replaced by the new date, so the
                                // date keeps the yyyy-MM-dd length it had.
                                String newStartDate = previousDate + startDate.substring(10);

                                newShow.setDateStart(newStartDate);

                            }

                        }

                    }

                    // The whole nav object is stored as one JSON string in a single
                    // FestivalInfoMenu, replacing any menu stored before.
                    if (jsonObject.getJSONObject("nav") != null) {

                        JSONObject jsonObjectFestivalInfoMenu = jsonObject.getJSONObject("nav");

                        RealmResults<FestivalInfoMenu> existingFestivalInfoMenu = backgroundRealm.where(FestivalInfoMenu.class)
                                .findAll();

                        existingFestivalInfoMenu.clear();

                        FestivalInfoMenu newFestivalInfoMenu = backgroundRealm.createObject(FestivalInfoMenu.class);

                        String jsonString = jsonObjectFestivalInfoMenu.toString();
                        newFestivalInfoMenu.setJsonData(jsonString);

                    }

                    backgroundRealm.commitTransaction();
                    System.out.println(backgroundRealm.where(FestivalInfoMenu.class).findAll());

                    // Second transaction, after the new shows and artists are committed.
                    // MySchedule and Alert are not cleared by this import, so the flags set here
                    // carry the user's choices over to the recreated shows.
                    backgroundRealm.beginTransaction();
                    RealmResults<Show> realmShows = backgroundRealm.where(Show.class)
                            .findAll();

                    for (int s=0; s < realmShows.size(); s++) {

                        Show show = realmShows.get(s);

                        String artistId = show.getArtistId();
                        String venueId = show.getVenueId();

                        // findFirst returns null when no artist has the id, and that null is
                        // passed to setArtist anyway. The venue, by contrast, is set only when one
                        // is found.
                        Artist artist= backgroundRealm.where(Artist.class)
                                .equalTo("id", artistId)
                                .findFirst();

                        Venue venue = backgroundRealm.where(Venue.class)
                                .equalTo("id", venueId)
                                .findFirst();

                        RealmResults<MySchedule> scheduleResults = backgroundRealm.where(MySchedule.class)
                                .equalTo("showId", show.getId())
                                .findAll();

                        if (scheduleResults.size() > 0) {

                            show.setAddedToSchedule(true);

                        }

                        // Alerts are matched by their id field, which holds the show id.
                        RealmResults<Alert> alertResults = backgroundRealm.where(Alert.class)
                                .equalTo("id", show.getId())
                                .findAll();

                        if (alertResults.size() > 0) {

                            show.setAlertSet(true);

                        }

                        show.setArtist(artist);

                        if (venue != null) {

                            show.setVenue(venue);

                            if (venue.getTitle() != null) {

                                show.setVenueTitle(venue.getTitle());

                            }

                        }

                    }

                    backgroundRealm.commitTransaction();

                    // Third transaction: deletes schedule entries whose showId no longer matches
                    // any show, so the schedule keeps only shows from the current lineup.
                    backgroundRealm.beginTransaction();
                    RealmResults<MySchedule> myScheduleRealmResults = backgroundRealm.where(MySchedule.class)
                            .findAll();

                    // Backwards, since each removal shrinks the live results.
                    for (int ms = myScheduleRealmResults.size() - 1; ms >= 0; ms--) {

                        MySchedule mySchedule = myScheduleRealmResults.get(ms);

                        RealmResults<Show> scheduleRealmShowResults = backgroundRealm.where(Show.class)
                                .equalTo("id", mySchedule.getShowId())
                                .findAll();

                        if (scheduleRealmShowResults.size() == 0) {

                            mySchedule.removeFromRealm();

                        }

                    }

                    backgroundRealm.commitTransaction();

                }

            } catch (Throwable t) {

                t.printStackTrace();
                result = null;

            } finally {
                if (backgroundRealm != null) {
                    backgroundRealm.close();
                }
            }

            return result;

        }

        private String getResponseText(InputStream inStream) {
            return new Scanner(inStream).useDelimiter("\\A").next();
        }

    }

    /**
     * Reads the sections array. An image-text-overlay section fills Discovery, a
     * national_2by2_grid section fills LineupPromo, and sections of other types or without a type
     * are skipped.
     */
    private class AsyncDiscoveryData extends AsyncTask<String, Void, List<String>> {

        @Override
        protected void onPostExecute(List<String> result)
        {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(String... params) {

            List<String> result = new ArrayList<String>();
            Realm backgroundRealm = null;

            try {

                backgroundRealm = Realm.getDefaultInstance();
                URL u = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "EventsApp/1.0");

                InputStream in = new BufferedInputStream(conn.getInputStream());
                JSONObject jsonObject = new JSONObject(getResponseText(in));

                // A body without a sections array throws JSONException here, and both tables keep
                // their old contents.
                if (jsonObject != null && jsonObject.getJSONArray("sections") != null) {

                    JSONArray sectionsArray = jsonObject.getJSONArray("sections");

                    for (int d = 0; d < sectionsArray.length(); d++) {

                        JSONObject jsonSections = sectionsArray.getJSONObject(d);

                        if (jsonSections.has("type")) {

                            String sectionType = jsonSections.getString("type");

                            if (sectionType.equals("image-text-overlay")) {

                                // Each matching section uses its own transaction, so a later
                                // section of the same type replaces what an earlier one wrote. A
                                // section without articles leaves its table as it was.
                                if (jsonSections.has("articles")) {

                                    JSONArray articlesArray = jsonSections.getJSONArray("articles");

                                    // Clear Realm
                                    backgroundRealm.beginTransaction();
                                    RealmResults<Discovery> existingDiscoveries = backgroundRealm.where(Discovery.class)
                                            .findAll();

                                    existingDiscoveries.clear();

                                    // Re-add objects
                                    for (int i = 0; i < articlesArray.length(); i++) {

                                        // The Discovery object is created before its fields are
                                        // read; a missing title, thumbnail or url then throws, and
                                        // the catch below takes over while this transaction is
                                        // still open.
                                        final Discovery newDiscovery = backgroundRealm.createObject(Discovery.class);

                                        JSONObject jsonArticles = articlesArray.getJSONObject(i);

                                        String discoveryTitle = jsonArticles.getString("title");

                                        if (discoveryTitle != null) {
                                            // Html.fromHtml turns markup and entities into plain
                                            // text, so "Rock &amp; Roll" is stored as "Rock &
                                            // Roll".
                                            newDiscovery.setTitle(Html.fromHtml(discoveryTitle).toString());
                                        }

                                        String discoveryImage = jsonArticles.getString("thumbnail");

                                        if (discoveryImage != null) {
                                            newDiscovery.setImage(discoveryImage);
                                        }

                                        String discoveryUrl = jsonArticles.getString("url");

                                        if (discoveryUrl != null) {
                                            newDiscovery.setUrl(discoveryUrl);
                                        }

                                    }

                                    backgroundRealm.commitTransaction();
                                }

                            } else if (sectionType.equals("national_2by2_grid")) {

                                if (jsonSections.has("articles")) {

                                    JSONArray articlesArray = jsonSections.getJSONArray("articles");

                                    // Clear Realm
                                    backgroundRealm.beginTransaction();
                                    RealmResults<LineupPromo> existingLineupPromo = backgroundRealm.where(LineupPromo.class)
                                            .findAll();

                                    existingLineupPromo.clear();

                                    // Re-add objects
                                    for (int i = 0; i < articlesArray.length(); i++) {

                                        final LineupPromo newLineupPromo = backgroundRealm.createObject(LineupPromo.class);

                                        JSONObject jsonArticles = articlesArray.getJSONObject(i);

                                        // Promos take their title from title_trunc, not title.
                                        String promoTitle = jsonArticles.getString("title_trunc");

                                        if (promoTitle != null) {
                                            newLineupPromo.setTitle(Html.fromHtml(promoTitle).toString());
                                        }

                                        String promoImage = jsonArticles.getString("thumbnail");

                                        if (promoImage != null) {
                                            newLineupPromo.setImage(promoImage);
                                        }

                                        String promoUrl = jsonArticles.getString("url");

                                        if (promoUrl != null) {
                                            newLineupPromo.setUrl(promoUrl);
                                        }

                                    }

                                    backgroundRealm.commitTransaction();
                                }

                            }

                        }

                    }

                }

            } catch (Throwable t) {

                t.printStackTrace();
                result = null;

            } finally {
                if (backgroundRealm != null) {
                    backgroundRealm.close();
                }
            }

            return result;

        }

        private String getResponseText(InputStream inStream) {
            return new Scanner(inStream).useDelimiter("\\A").next();
        }

    }

    /**
     * Compares the lastModifiedDate served by the endpoint with the one saved in preferences. When
     * they differ, or none is saved, it saves the new value and starts the lineup download; an
     * equal date does nothing.
     */
    private class AsyncLastModifiedData extends AsyncTask<String, Void, List<String>> {

        @Override
        protected void onPostExecute(List<String> result)
        {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(String... params) {

            List<String> result = new ArrayList<String>();
            SharedPreferences prefs = activityContext.getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);

            try {

                URL u = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "EventsApp/1.0");

                InputStream in = new BufferedInputStream(conn.getInputStream());
                JSONObject jsonObject = new JSONObject(getResponseText(in));

                if (jsonObject != null) {

                    // getString throws for a missing lastModifiedDate, so that case goes to the
                    // catch and neither saves a date nor downloads.
                    if (jsonObject.getString("lastModifiedDate") != null) {

                        String lastModifiedDate = jsonObject.getString("lastModifiedDate");

                        if (prefs.getString("lastModifiedDate", null) != null) {

                            String lastDownloadedDate = prefs.getString("lastModifiedDate", null);

                            if (!lastModifiedDate.equals(lastDownloadedDate)) {

                                // The date is saved before the download starts, so if that
                                // download then fails, this check does not start another one until
                                // the server date changes again.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("lastModifiedDate", lastModifiedDate);
                                editor.commit();

                                // Starts a separate AsyncTask; this task does not wait for it and
                                // returns its empty result straight away.
                                downloadAndImportLineupData();

                            }

                        } else {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("lastModifiedDate", lastModifiedDate);
                            editor.commit();

                            downloadAndImportLineupData();

                        }

                    } else {

                        downloadAndImportLineupData();

                    }

                } else {

                    downloadAndImportLineupData();

                }

            } catch (Throwable t) {

                t.printStackTrace();
                result = null;

            }

            return result;

        }

        private String getResponseText(InputStream inStream) {
            return new Scanner(inStream).useDelimiter("\\A").next();
        }

    }

    /**
     * The background step returns a one-item list holding the served version only when forceUpdate
     * is "true". Otherwise it returns an empty list, or null on error. onPostExecute acts only on
     * the one-item case.
     */
    private class AsyncForceUpdateData extends AsyncTask<String, Void, List<String>> {

        @Override
        protected void onPostExecute(final List<String> result)
        {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread, so the dialog can be built here directly.
            if (result != null && result.size() == 1) {

                String storeVersion = result.get(0);

                PackageInfo pInfo = null;
                try {
                    pInfo = activityContext.getPackageManager().getPackageInfo(activityContext.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }
                // The versionName of the installed package is what gets compared with the served
                // version.
                String currentVersion = pInfo.versionName;

                System.out.println("*** STORE VERSION " + storeVersion);
                System.out.println("*** CURRENT VERSION " + currentVersion);
                System.out.println(Utility.versionCompare(currentVersion, storeVersion));

                // A negative Utility.versionCompare result for installed against served opens the
                // dialog, unless a dialog from an earlier check is still showing.
                if (Utility.versionCompare(currentVersion, storeVersion) < 0 && (updateDialog == null || !updateDialog.isShowing())) {

                    // The dialog has only an Update button and is not cancelable, so the back key
                    // cannot dismiss it. Pressing Update opens the store page for this package.
                    updateDialog = new AlertDialog.Builder(activityContext)
                        .setTitle("New Update")
                        .setMessage(activityContext.getString(R.string.force_update))
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final String appPackageName = activityContext.getPackageName();
                                try {
                                    // Tries the market: scheme first and falls back to the web
                                    // store page when no activity handles that scheme.
                                    activityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    activityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                }

            }

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(String... params) {

            List<String> result = new ArrayList<String>();

            try {

                URL u = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "EventsApp/1.0");

                InputStream in = new BufferedInputStream(conn.getInputStream());
                JSONObject jsonObject = new JSONObject(getResponseText(in));

                // Android's getString coerces values to text, so a JSON true and the string "true"
                // both pass. A missing forceUpdate or version key throws and gives a null result.
                if (jsonObject != null && jsonObject.getString("forceUpdate") != null
                        && jsonObject.getString("forceUpdate").equals("true")) {

                    String storeVersion = jsonObject.getString("version");
                    result.add(storeVersion);

                }

            } catch (Throwable t) {

                t.printStackTrace();
                result = null;

            }

            return result;

        }

        private String getResponseText(InputStream inStream) {
            return new Scanner(inStream).useDelimiter("\\A").next();
        }

    }

}
