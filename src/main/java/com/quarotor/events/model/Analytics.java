/*
 * Sends each screen view and event to three Google Analytics trackers, one per TrackerName, so
 * every hit is recorded three times under property IDs read from string resources. A single shared
 * instance keeps the context from its first getInstance call, and getTracker builds each tracker
 * the first time it is asked for and reuses it after that.
 */
package com.quarotor.events.model;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quarotor.events.R;

import java.util.HashMap;

public class Analytics {

    public enum TrackerName { APP_TRACKER, ROLLUP_TRACKER, MASTER_TRACKER };

    private static Analytics mInstance = null;
    private static Context activityContext;
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    private Analytics(){
    }

    /**
     * The context is stored only when the instance is first created, and contexts passed on later
     * calls are ignored.
     */
    public static Analytics getInstance(Context context){
        if(mInstance == null){
            mInstance = new Analytics();
            activityContext = context;
        }
        return mInstance;
    }

    /**
     * Synchronized so that concurrent calls through this method do not build the same tracker
     * twice. MASTER_TRACKER takes the final else, as does any value other than APP_TRACKER or
     * ROLLUP_TRACKER.
     */
    synchronized Tracker getTracker(TrackerName trackerId){
        if(!mTrackers.containsKey(trackerId)){
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(activityContext);
            Tracker newTracker;
            if(trackerId == TrackerName.APP_TRACKER){
                newTracker = analytics.newTracker(activityContext.getString(R.string.analytics_id));
            }
            else if(trackerId == TrackerName.ROLLUP_TRACKER){
                newTracker = analytics.newTracker(activityContext.getString(R.string.analytics_id_rollup));
            }
            else{
                newTracker = analytics.newTracker(activityContext.getString(R.string.analytics_id_master));
            }
            mTrackers.put(trackerId, newTracker);
        }
        return mTrackers.get(trackerId);
    }

    public void trackScreenWithName(String screenName){
        Tracker tracker = this.getTracker(TrackerName.APP_TRACKER);
        // The screen name is set on the tracker itself, so it stays attached to later hits from
        // that tracker until it is changed.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
        tracker = this.getTracker(TrackerName.ROLLUP_TRACKER);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
        tracker = this.getTracker(TrackerName.MASTER_TRACKER);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public void trackEventWithCategory(String category, String action, String label) {
        Tracker tracker = this.getTracker(TrackerName.APP_TRACKER);
        // A fresh event hit is built for each of the three trackers with the same category, action
        // and label.
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        tracker = this.getTracker(TrackerName.ROLLUP_TRACKER);
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        tracker = this.getTracker(TrackerName.MASTER_TRACKER);
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

}
