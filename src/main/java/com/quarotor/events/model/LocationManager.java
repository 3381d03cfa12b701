/*
 * Shares the signed-in user's position with Parse, from either fused location updates or nearby
 * Estimote beacons, and raises notifications for beacon regions. downloadBeaconDataAndTurnOn
 * refreshes a setting and the stored beacon coordinates in Realm, then starts monitoring twenty
 * beacon regions. Entering a region may post an alert and, when beacon sharing is on, swaps GPS
 * updates for beacon ranging plus a 33-second restart timer. Leaving that region swaps back.
 * Ranged beacons are matched to stored coordinates and passed to sendLocation, whose
 * isSendingLocation flag holds back further beacon sends until the save finishes. getInstance must
 * be called first, because it sets the static context and preferences every other method reads.
 */
package com.quarotor.events.model;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.intentservice.MyLocationHandler;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.List;

public class LocationManager implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "LocationManager";
    /**
     * Created lazily by getInstance and kept for the process, so beacon, timer and location state
     * is shared by every caller.
     */
    private static LocationManager locationManager;
    /**
     * Overwritten on each getInstance call, so dialogs, notifications, broadcasts and pending
     * intents use whichever context was passed in most recently.
     */
    private static Context activityContext;
    /**
     * Private "com.quarotor" preferences read here under beaconAlerts, locationSharing,
     * locationSharingBeacons and bluetoothAlertShown.
     */
    private static SharedPreferences mPrefs;

    //location
    private Location mCurrentLocation;
    private Calendar mLastUpdateTime;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private static final long INTERVAL = 1000 * 33; // 33 seconds
    private static final long FASTEST_INTERVAL = 1000 * 33; // 33 seconds
    /**
     * Period of the runnable that restarts ranging of currentBeaconRegion while it stays
     * scheduled.
     */
    private static final long BEACON_TIMER_INTERVAL = 1000 * 33; // 33 seconds

    /**
     * First of twenty consecutive majors that are monitored, so regions 90 through 109.
     */
    private static final int beaconRegionStartingMajor = 90;

    //beacons
    private static BeaconManager beaconManager = null;
    public static final String ESTIMOTE_PROXIMITY_UUID = "50A061F8-DA57-4AA0-9549-F04581EC7BB7";
    /**
     * Region being ranged in place of GPS. Set on entry when beacon sharing is on, compared on
     * exit and restarted by the timer.
     */
    private Region currentBeaconRegion = null;
    /**
     * Size of the most recent ranging callback only, not a running total, and read by the
     * ten-second check.
     */
    private int beaconsFoundInRegion = 0;
    /**
     * Built with the constructor's implicit Looper, so timer posts run on the thread that first
     * called getInstance.
     */
    private Handler beaconRangingTimeoutHandler = new Handler();
    /**
     * Allows only one pending ten-second check at a time. It is cleared when that check runs.
     */
    private boolean startedRangingBeacons = false;

    /**
     * Shared by the listener callbacks, each of which opens its own default instance here and
     * closes it when done.
     */
    private static Realm realm = null;

    public boolean isLocationManagerOn = false;
    //set while a location is being saved so ranged beacons do not send another one
    private boolean isSendingLocation = false;

    private LocationManager(){
    }

    /**
     * Reuses one instance but rebinds the context and preferences on every call. Example: calling
     * it from a second Activity makes later alert dialogs attach to that Activity.
     */
    public static LocationManager getInstance(Context context) {
        if (locationManager == null) {
            locationManager = new LocationManager();
        }
        activityContext = context;
        mPrefs = context.getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
        return locationManager;
    }

    /**
     * Builds a new client on each call, which turnOnLocationManager does only while
     * isLocationManagerOn is false.
     */
    private void initLocationManager() {
        createLocationRequest();
        mGoogleApiClient = new GoogleApiClient.Builder(activityContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Works only on API 18 and above; older devices get no beacon work at all. Each call tears
     * down any existing manager and builds a new one, so calling it twice never doubles the
     * monitored regions.
     */
    @SuppressLint("NewApi")
    public void turnOnBeaconMonitoring() {
        System.out.println("TURN ON BEACON MONITORING");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // turnOffBeaconMonitoring sets beaconManager to null, so the null check below is
            // always entered on this branch.
            turnOffBeaconMonitoring();
            if (beaconManager == null) {
                beaconManager = new BeaconManager(activityContext);

                //have the user enable Bluetooth for beacons if it is not on
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // The Bluetooth prompt appears only when an adapter exists, it is disabled and
                // beacon alerts are on, and only once, since bluetoothAlertShown is stored right
                // after.
                if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() && mPrefs.getBoolean("beaconAlerts", false)) {
                    if (!mPrefs.contains("bluetoothAlertShown")) {
                        showBluetoothAlert();
                        SharedPreferences.Editor ed = mPrefs.edit();
                        ed.putString("bluetoothAlertShown", "yes"); // Saving string
                        ed.commit(); // commit changes
                    }
                }

                beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {
                    @Override
                    public void onEnteredRegion(final Region region, final List<com.estimote.sdk.Beacon> beacons) {
                        System.out.println("ENTERED BEACON REGION");
                        // Rebuilt with the same name, UUID and major and a null minor, so ranging
                        // covers every minor in the entered major.
                        Region beaconRegion = new Region("region " + region.getMajor(), ESTIMOTE_PROXIMITY_UUID,
                                                                region.getMajor(), null);
                        createBeaconAlert(region);
                        //range beacons for the location instead of GPS when beacon location sharing is enabled
                        if (mPrefs.getBoolean("locationSharing", false) &&
                                mPrefs.contains("locationSharingBeacons") &&
                                mPrefs.getInt("locationSharingBeacons", -1) == 1) {
                            // Ranging starts before GPS is turned off. currentBeaconRegion is set
                            // before the timer so the first timer run has a region to restart.
                            try {
                                beaconManager.startRanging(beaconRegion);
                                turnOffLocationManager();
                                currentBeaconRegion = beaconRegion;
                                startTimerForBeaconRanging();
                            } catch (RemoteException e) {
                                Log.e(TAG, "Cannot stop but it does not matter now", e);
                            }
                        }
                    }

                    @Override
                    public void onExitedRegion(Region region) {
                        System.out.println("EXITED BEACON REGION");
                        // Ranging is stopped for the matching region on every exit, whether or not
                        // this region was the one replacing GPS.
                        Region beaconRegion = new Region("region " + region.getMajor(), ESTIMOTE_PROXIMITY_UUID,
                                region.getMajor(), null);
                        try {
                            beaconManager.stopRanging(beaconRegion);
                            if (mPrefs.getBoolean("beaconAlerts", false)) {
                            }
                            // GPS is restored and the timer stopped only when the exited region is
                            // the one that took over from GPS; exits from other regions leave
                            // location sharing as it is.
                            if (currentBeaconRegion != null && currentBeaconRegion.equals(region)) {
                                //turn location updates back on
                                if (mPrefs.getBoolean("locationSharing", false)) {
                                    turnOnLocationManager();
                                }
                                stopTimerForBeaconRanging();

                            }


                        } catch (RemoteException e) {
                            Log.e(TAG, "Cannot stop but it does not matter now", e);
                        }
                    }
                });

                beaconManager.setRangingListener(new BeaconManager.RangingListener() {
                    @Override
                    public void onBeaconsDiscovered(final Region region, final List<com.estimote.sdk.Beacon> beacons) {
                        System.out.println("RANGING BEACONS");
                        // Recorded before the isSendingLocation check, so the ten-second check
                        // sees empty callbacks even while a send is in flight.
                        beaconsFoundInRegion = beacons.size();
                        if (!isSendingLocation) {
                            if (beacons.size() > 0) {
                                // Only the first beacon in the callback's list is used; any others
                                // in the same callback are ignored.
                                com.estimote.sdk.Beacon beacon = beacons.get(0);
                                realm = Realm.getDefaultInstance();
                                RealmResults<Beacon> storedBeacons =
                                        realm.where(Beacon.class).equalTo("major", beacon.getMajor()).
                                                equalTo("minor", beacon.getMinor()).findAll();
                                if (storedBeacons.size() > 0) {
                                    Beacon storedBeacon = storedBeacons.first();
                                    // A stored latitude or longitude of exactly 0 is treated as
                                    // unset, so such a beacon sends no location.
                                    if (storedBeacon.getLatitude() != 0 && storedBeacon.getLongitude() != 0) {
                                        //need the beacons stored lat/long to mark the users location
                                        Location location = new Location("");
                                        location.setLatitude(storedBeacon.getLatitude());
                                        location.setLongitude(storedBeacon.getLongitude());
                                        sendLocation(location, region, Utils.computeAccuracy(beacon),
                                                Utils.computeProximity(beacon), beacon.getMajor(), beacon.getMinor());
                                    }
                                }
                                realm.close();
                            }
                        }
                        // Schedules a single check ten seconds after the first callback. If the
                        // latest callback at that moment found no beacons, ranging of this region
                        // and the restart timer both stop; otherwise ranging continues.
                        if (!startedRangingBeacons) {
                            startedRangingBeacons = true;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    System.out.println("CHECKING TO SEE IF BEACONS WERE SUCCESSFULLY RANGED " +
                                            "AFTER 10 SECONDS");
                                    if (beaconsFoundInRegion == 0) {
                                        System.out.println("STOPPING RANGING BECAUSE NO BEACONS WERE FOUND");
                                        try {
                                            if (beaconManager != null && region != null) {
                                                beaconManager.stopRanging(region);
                                            }
                                            stopTimerForBeaconRanging();
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    startedRangingBeacons = false;
                                }
                            }, 10000);
                        }

                    }
                });

                // Regions can be monitored only after the service is ready. The null check covers
                // a turnOff that ran before this callback arrived.
                beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
                    @Override
                    public void onServiceReady() {
                        try {
                            if (beaconManager != null) {
                                //start monitoring these beacons
                                for (int i = beaconRegionStartingMajor; i < beaconRegionStartingMajor + 20; i++) {
                                    System.out.println("monitoring beacon region " + i);
                                    Region beaconRegion = new Region("region " + i, ESTIMOTE_PROXIMITY_UUID,
                                            i, null);
                                    beaconManager.startMonitoring(beaconRegion);
                                }
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, "Cannot start ranging", e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Does nothing unless beacon alerts are on. It first downloads alerts through WebService and
     * then reads them from Realm, so the check uses the freshly imported rows.
     */
    private void createBeaconAlert(final Region region) {
        if (mPrefs.getBoolean("beaconAlerts", false)) {
            WebService.getInstance(activityContext).downloadAndImportBeaconAlerts(new OnBeaconAlertDownloadCompleteListener() {
                @Override
                public void onBeaconAlertDownloadComplete() {
                    System.out.println("DOWNLOADED BEACON ALERTS FROM PARSE");
                    realm = Realm.getDefaultInstance();
                    RealmResults<BeaconAlert> beaconAlerts =
                            realm.where(BeaconAlert.class).equalTo("major", region.getMajor().intValue()).findAll();

                    // Acts only when exactly one stored alert has this major; zero or several
                    // matches post nothing.
                    if (beaconAlerts.size() == 1) {
                        BeaconAlert aBeaconAlert = beaconAlerts.first();
                        //check to see that this alert has not been received yet
                        RealmResults<BeaconAlertReceived> beaconAlertsReceived =
                                realm.where(BeaconAlertReceived.class).equalTo("message", aBeaconAlert.getMessage()).findAll();

                        // Duplicates are detected by message text alone. An alert whose message
                        // was already received under any major is skipped.
                        if (beaconAlertsReceived.size() == 0) {
                            Intent newIntent = new Intent(activityContext, MenuActivity.class);
                            // An empty URL adds no extra, so tapping just opens MenuActivity.
                            if (!aBeaconAlert.getUrl().equals("")) {
                                //show the URL in the menu activity if it is set
                                String jsonString = "{ \"url\": \"" + aBeaconAlert.getUrl() + "\" }";
                                newIntent.putExtra("com.parse.Data", jsonString);
                            }
                            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The extras of a pending intent that an earlier alert of this major left
                            // are replaced by this alert's.
                            PendingIntent contentIntent = PendingIntent.getActivity(activityContext, region.getMajor(), newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(activityContext)
                                            .setSmallIcon(R.drawable.ic_launcher)
                                            .setContentTitle(activityContext.getString(R.string.app_name))
                                            .setContentText(aBeaconAlert.getMessage());
                            mBuilder.setContentIntent(contentIntent);
                            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                            mBuilder.setAutoCancel(true);
                            NotificationManager mNotificationManager =
                                    (NotificationManager) activityContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Using the major as the notification id means a later alert for the
                            // same major replaces the earlier one on screen.
                            mNotificationManager.notify(region.getMajor(), mBuilder.build());

                            //save the beacon alert in Realm to the device so it does not get triggered again
                            realm.beginTransaction();
                            // Created inside the transaction so the received record and its
                            // sponsor fields are committed together.
                            BeaconAlertReceived beaconAlertReceived = realm.createObject(BeaconAlertReceived.class);
                            beaconAlertReceived.setMessage(aBeaconAlert.getMessage());
                            beaconAlertReceived.setTitle(aBeaconAlert.getTitle());
                            beaconAlertReceived.setCategory(aBeaconAlert.getCategory());
                            beaconAlertReceived.setUrl(aBeaconAlert.getUrl());
                            beaconAlertReceived.setSeen(false);

                            //check to see if there is a sponsor for this alert
                            RealmResults<Sponsorship> sponsorship =
                                    realm.where(Sponsorship.class).equalTo("location", "alerts").equalTo("name",
                                            aBeaconAlert.getCategory()).findAll();

                            // Only the first sponsor whose name equals the alert category is used.
                            // Its click-through replaces the URL in the stored record only; the
                            // notification built above keeps the alert's own URL.
                            if (sponsorship.size() > 0) {
                                //log that the location sponsorship appeared to a user for analytics purposes
                                Sponsorship aSponsor = sponsorship.first();
                                if (!aSponsor.getImpression().equals("")) {
                                    WebService.getInstance(activityContext).sponsorshipImpression(aSponsor.getImpression());
                                }
                                //set the click thru so it can be used later
                                if (!aSponsor.getClickThru().equals("")) {
                                    beaconAlertReceived.setUrl(aSponsor.getClickThru());
                                }

                                Analytics.getInstance(activityContext).trackEventWithCategory("sponsor_views",
                                        "alert_icon_view", aSponsor.getName());
                            }

                            beaconAlertReceived.setDate(Calendar.getInstance().getTimeInMillis());
                            realm.commitTransaction();

                            // Logs the delivery to Parse with the device id, major and message.
                            // The save callback is empty, so a failed upload is not retried here.
                            ParseObject parseBeaconAlert = new ParseObject("BeaconAlertReceived");
                            parseBeaconAlert.put("deviceId", Settings.Secure.getString(activityContext.getContentResolver(),
                                    Settings.Secure.ANDROID_ID));
                            parseBeaconAlert.put("major", aBeaconAlert.getMajor());
                            parseBeaconAlert.put("message", aBeaconAlert.getMessage());

                            parseBeaconAlert.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(com.parse.ParseException e) {

                                }
                            });
                        }
                    }

                    realm.close();

                }
            });
        }
    }

    /**
     * Downloads the beacon settings and beacon data again and turns on beacon monitoring.
     */
    public void downloadBeaconDataAndTurnOn() {
        // Runs independently of the beacon query below; either may finish first.
        ParseQuery<ParseObject> settingsQuery = ParseQuery.getQuery("Setting");
        settingsQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> settingsObjects, com.parse.ParseException e) {
                if (e == null) {
                    for (ParseObject anObject : settingsObjects) {
                        if (anObject.get("settingName") != null && anObject.get("settingValue") != null) {
                            if (anObject.get("settingName").equals("locationSharingBeacons")) {
                                System.out.println(anObject);
                                // settingValue is parsed as a decimal integer and stored as an
                                // int, which is the form the == 1 checks elsewhere compare
                                // against.
                                int settingValue = Integer.valueOf(anObject.getString("settingValue"));
                                SharedPreferences.Editor ed = mPrefs.edit();
                                ed.putInt("locationSharingBeacons", settingValue);
                                ed.commit();
                            }

                        }
                    }
                }
            }
        });

        // Create a ParseQuery
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Beacon");
        // On success this replaces the stored beacon table with the server's rows. On error the
        // existing rows stay as they are.
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> beaconObjects, com.parse.ParseException e) {
                System.out.println("DOWNLOADED BEACON DATA");
                if (e == null) {
                    realm = Realm.getDefaultInstance();
                    realm.beginTransaction();

                    RealmResults<Beacon> beacons =
                            realm.where(Beacon.class).findAll();
                    // Clearing inside the same transaction as the inserts means readers see either
                    // the old table or the new one.
                    beacons.clear();

                    for (ParseObject anObject : beaconObjects) {
                        Beacon aBeacon = realm.createObject(Beacon.class);
                        // Fields missing on the server row keep the Realm defaults, so such a
                        // beacon fails the nonzero coordinate check in ranging.
                        if (anObject.get("major") != null) {
                            aBeacon.setMajor(anObject.getInt("major"));
                        }
                        if (anObject.get("minor") != null) {
                            aBeacon.setMinor(anObject.getInt("minor"));
                        }
                        if (anObject.get("latitude") != null) {
                            aBeacon.setLatitude(anObject.getDouble("latitude"));
                        }
                        if (anObject.get("longitude") != null) {
                            aBeacon.setLongitude(anObject.getDouble("longitude"));
                        }
                    }
                    realm.commitTransaction();
                    realm.close();
                }
                //finally turn on beacon monitoring for regions
                if ((mPrefs.contains("locationSharingBeacons") && mPrefs.getInt("locationSharingBeacons", -1) == 1) ||
                        mPrefs.getBoolean("beaconAlerts", false)) {
                    // Reached even when the query failed. The preference read here is whatever the
                    // settings query has stored so far, which may still be the previous value.
                    turnOnBeaconMonitoring();
                }
            }
        });
    }

    /**
     * Stops monitoring and ranging for all twenty regions, then disconnects and drops the manager.
     * After this, turnOnBeaconMonitoring must run to resume beacon work.
     */
    @SuppressLint("NewApi")
    public void turnOffBeaconMonitoring() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            for (int i = beaconRegionStartingMajor; i < beaconRegionStartingMajor + 20; i++) {
                try {
                    Region beaconRegion = new Region("region " + i, ESTIMOTE_PROXIMITY_UUID,
                            i, null);
                    if (beaconManager != null) {
                        beaconManager.stopMonitoring(beaconRegion);
                        beaconManager.stopRanging(beaconRegion);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Cannot stop but it does not matter now", e);
                    // The first RemoteException ends the loop, but the disconnect below still
                    // runs.
                    break;
                }
            }
            if (beaconManager != null) {
                beaconManager.disconnect();
                beaconManager = null;
            }
        }
    }

    /**
     * Stops ranging for all twenty regions but keeps monitoring and the manager, so entering a
     * region can start ranging again.
     */
    @SuppressLint("NewApi")
    public void turnOffBeaconRanging() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            for (int i = beaconRegionStartingMajor; i < beaconRegionStartingMajor + 20; i++) {
                try {
                    Region beaconRegion = new Region("region " + i, ESTIMOTE_PROXIMITY_UUID,
                            i, null);

                    if (beaconManager != null) {
                        beaconManager.stopRanging(beaconRegion);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Cannot stop but it does not matter now", e);
                    break;
                }
            }
        }
    }

    /**
     * Restarts ranging of currentBeaconRegion and then reschedules itself, so it keeps running
     * every 33 seconds until stopTimerForBeaconRanging removes it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (currentBeaconRegion != null) {
                try {
                    System.out.println("HANDLE BEACON TIMER BY CONTINUE TO RANGE");
                    if (beaconManager != null) {
                        beaconManager.startRanging(currentBeaconRegion);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            beaconRangingTimeoutHandler.postDelayed(this, BEACON_TIMER_INTERVAL);
        }
    };

    /**
     * Each call posts another chain of the runnable, so two calls without a stop give two restarts
     * per period.
     */
    public void startTimerForBeaconRanging() {
        System.out.println("STARTING TIMER FOR BEACON RANGING");
        beaconRangingTimeoutHandler.postDelayed(runnable, BEACON_TIMER_INTERVAL);
    }

    /**
     * Removes every pending post of the runnable, ending all chains started before.
     */
    public void stopTimerForBeaconRanging() {
        System.out.println("STOPPING TIMER FOR BEACON RANGING");
        beaconRangingTimeoutHandler.removeCallbacks(runnable); // this removes any pending runnables
    }

    /**
     * With the GPS provider off it only shows the alert and starts nothing. Otherwise it connects
     * a new client once, and onConnected then requests the updates.
     */
    public void turnOnLocationManager() {
        android.location.LocationManager manager = (android.location.LocationManager)
                activityContext.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            showLocationServicesAlert();
        }
        else {
            if (!isLocationManagerOn) {
                initLocationManager();
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.connect();
                    // Set when the connection is requested, not when it succeeds, so a failed
                    // connection still blocks another attempt until turnOffLocationManager runs.
                    isLocationManagerOn = true;
                }
            }
        }
    }

    /**
     * Updates are removed before disconnecting, because removal needs a connected client.
     */
    public void turnOffLocationManager() {
        stopLocationUpdates();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            isLocationManagerOn = false;
        }
    }

    /**
     * Asks for high-accuracy fixes every 33 seconds, and no faster.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        Log.d(TAG, "Location update started");
        // Updates are delivered to the MyLocationHandler service through this pending intent
        // rather than to this object's listener.
        PendingIntent pendingIntent = PendingIntent.getService(activityContext, 0,
                new Intent(activityContext, MyLocationHandler.class), PendingIntent.FLAG_UPDATE_CURRENT);
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, pendingIntent);
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        // Built with the same request code and intent as in startLocationUpdates so it matches the
        // pending intent whose updates are removed.
        PendingIntent pendingIntent = PendingIntent.getService(activityContext, 0,
                new Intent(activityContext, MyLocationHandler.class), PendingIntent.FLAG_UPDATE_CURRENT);
        if (mGoogleApiClient != null) {
            if (pendingIntent != null) {
                // When the client is not connected nothing is removed and nothing is logged.
                if (mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, pendingIntent);
                    Log.d(TAG, "Location update stopped");
                }
            }
        }
    }

    /**
     * Requests updates only once the client has connected, since the request needs a connected
     * client.
     */
    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Treated as a GPS fix: it passes no region, and zeros for the beacon values.
     */
    @Override
    public void onLocationChanged(final Location location) {
        mCurrentLocation = location;
        mLastUpdateTime = Calendar.getInstance();
        Log.d(TAG, "Getting location " + location);
        sendLocation(location, null, 0, null, 0, 0);
    }

    /**
     * Sends nothing unless a FacebookUser row exists in Realm and a Parse user is signed in. A
     * null region marks a GPS fix, and a non-null region marks a beacon fix.
     */
    public void sendLocation(final Location location, final Region region, double accuracy, Utils.Proximity proximity,
                             int major, int minor) {
        Realm realm = Realm.getDefaultInstance();
        //make sure the user is authenticated
        if (realm.where(FacebookUser.class).findAll().size() > 0 && ParseUser.getCurrentUser() != null) {
            // Cleared only in the save callback, so ranging callbacks send nothing until this
            // upload finishes, whether it succeeds or fails.
            isSendingLocation = true;
            final double latitude = location.getLatitude();
            final double longitude = location.getLongitude();
            ParseObject userLocation = new ParseObject("UserLocation");
            ParseUser currentUser = ParseUser.getCurrentUser();

            // Uses the first stored FacebookUser's id as the userid.
            userLocation.put("userid", realm.where(FacebookUser.class).findFirst().getFacebookId());

            userLocation.put("latitude", latitude);
            currentUser.put("latitude", latitude);
            userLocation.put("longitude", longitude);
            currentUser.put("longitude", longitude);
            userLocation.put("user", ParseUser.getCurrentUser());

            // 1 marks GPS and 0 marks a beacon. A GPS send leaves any beacon fields stored on the
            // user by an earlier beacon send in place.
            int gpsValue = 1;

            //region is set if location is being sent from beacon, otherwise it is null if location is from gps
            if (region != null) {
                gpsValue = 0;
                // An accuracy of exactly 0 is taken as not given and is left out.
                if (accuracy != 0) {
                    userLocation.put("beaconAccuracy", accuracy);
                    currentUser.put("beaconAccuracy", accuracy);
                }
                if (proximity != null) {
                    // Maps the proximity name to IMMEDIATE 1, NEAR 2 and FAR 3, and any other name
                    // to 0.
                    int proximityValue = 0;
                    if (proximity.toString().equals("IMMEDIATE")) {
                        proximityValue = 1;
                    }
                    if (proximity.toString().equals("NEAR")) {
                        proximityValue = 2;
                    }
                    if (proximity.toString().equals("FAR")) {
                        proximityValue = 3;
                    }
                    userLocation.put("beaconProximity", proximityValue);
                    currentUser.put("beaconProximity", proximityValue);
                }
                // A major or minor of 0 is taken as not given and is left out.
                if (major != 0) {
                    userLocation.put("beaconMajor", major);
                    currentUser.put("beaconMajor", major);
                }
                if (minor != 0) {
                    userLocation.put("beaconMinor", minor);
                    currentUser.put("beaconMinor", minor);
                }
                System.out.println("SENDING LOCATION FOR BEACON");
            }
            else {
                System.out.println("SENDING LOCATION FOR GPS");
            }

            userLocation.put("gps", gpsValue);
            currentUser.put("gps", gpsValue);
            // The user record is saved without a callback, separately from the UserLocation row,
            // so one can succeed while the other fails.
            currentUser.saveInBackground();

            userLocation.saveInBackground(new SaveCallback() {
                @Override
                public void done(com.parse.ParseException e) {
                    if (e == null) {
                        //stop ranging because location has been sent for this region and we don't
                        //need any further updates
                        if (region != null) {
                            // After a successful beacon send, ranging stops. The restart timer
                            // resumes it within 33 seconds while the region is still current.
                            // Monitoring turned off while the save was on its way has already
                            // stopped ranging and cleared the manager.
                            try {
                                if (beaconManager != null) {
                                    beaconManager.stopRanging(region);
                                }
                            } catch (RemoteException e1) {
                                Log.e(TAG, "Cannot stop but it does not matter now", e1);
                            }
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.quarotor.intent.action.BEACON_LOCATION_RECEIVED");
                            broadcastIntent.setPackage(activityContext.getPackageName());
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("location", location);
                            activityContext.sendBroadcast(broadcastIntent);
                        }
                    }
                    // Reset after every save outcome, so one failed upload does not block later
                    // beacon sends.
                    isSendingLocation = false;
                }
            });
        }
        realm.close();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Built on the context from the latest getInstance call, which must be an Activity for the
     * dialog to show.
     */
    private void showLocationServicesAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();
        alertDialog.setTitle("Find My Friends");
        alertDialog.setMessage(activityContext.getString(R.string.location_services_disabled));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Showing Alert Message
        alertDialog.show();
    }

    private void showBluetoothAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();
        alertDialog.setTitle("Location Alerts");
        alertDialog.setMessage(activityContext.getString(R.string.bluetooth_disabled));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Showing Alert Message
        alertDialog.show();
    }

}
