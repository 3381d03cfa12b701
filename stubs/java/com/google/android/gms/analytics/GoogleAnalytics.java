// Stand-in for Google Analytics (Play services aren't served): makes trackers that log the hits they are sent.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * Hits are logged when sent, so there is nothing to dispatch.
     */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }
}
