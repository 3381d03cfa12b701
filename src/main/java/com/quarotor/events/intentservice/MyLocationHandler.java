/*
 * Receives location updates delivered as intents, one at a time on the IntentService worker
 * thread, and passes each one on twice: as a broadcast limited to this package carrying the
 * location under "location", then to the shared LocationManager.
 */
package com.quarotor.events.intentservice;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.quarotor.events.model.LocationManager;

public class MyLocationHandler extends IntentService {

    private static final String TAG = "MyLocationHandler";

    private static final String ACTION_RESP = "com.quarotor.intent.action.LOCATION_RECEIVED";

    public MyLocationHandler() {
        super("My Location Handler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If the extra is absent, location is null, and that null is still broadcast and
        // forwarded.
        Location location = intent.getParcelableExtra("com.google.android.location.LOCATION");
        Log.d(TAG, "Getting location in MY LOCATION HANDLER: " + location);
        Intent broadcastIntent = new Intent();
        // Only this app's receivers registered for this exact action get the location.
        broadcastIntent.setAction(ACTION_RESP);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("location", location);
        sendBroadcast(broadcastIntent);

        LocationManager locationManager = LocationManager.getInstance(this);
        // Only the location is passed on; the other arguments are null or zero.
        locationManager.sendLocation(location, null, 0, null, 0, 0);
    }

}
