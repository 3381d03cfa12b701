// Stand-in for Google Play services' fused location provider (Play services aren't served): hands on Android's own GPS and network location updates.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String TAG = "FusedLocationApi";

    public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    // Android listeners registered for each PendingIntent, so the same intent can be removed.
    private final Map<PendingIntent, android.location.LocationListener> intentListeners =
            new HashMap<PendingIntent, android.location.LocationListener>();

    /**
     * Each fix from the GPS or network provider, no more often than the request's fastest
     * interval, is sent through the PendingIntent with the Location in KEY_LOCATION_CHANGED.
     * A second request for the same PendingIntent replaces the first.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final PendingIntent callbackIntent) {
        final Context context = client.getContext();
        removeLocationUpdates(client, callbackIntent);
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Intent fillIn = new Intent();
                fillIn.putExtra(KEY_LOCATION_CHANGED, location);
                try {
                    callbackIntent.send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    Log.e(TAG, "Location intent was cancelled", e);
                }
            }
        };
        intentListeners.put(callbackIntent, listener);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(), 0f, listener, Looper.getMainLooper());
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.getFastestInterval(), 0f, listener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        android.location.LocationListener listener = intentListeners.remove(callbackIntent);
        if (listener != null) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(listener);
        }
    }
}
