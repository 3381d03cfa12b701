/*
 * start stores the campaign and checks that now lies in its window. It then sets a delegate on the
 * sonic or socket detector, chosen by mode, and schedules endOfCampaign at the end date. Both
 * delegates lead to openActivity, which opens the activity only for the first code while
 * listening. stopListening, called directly or by that scheduled runnable, shuts the detector
 * down. downloadScript needs the context and campaign ID stored by start, and captureAnalytics
 * needs the context; without them both return doing nothing.
 */
package com.quarotor.events.soniclights;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.quarotor.events.model.Analytics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Singleton that listens for light-show codes while the campaign window is open and opens
 * SonicLightsActivity with the first code that arrives; the activity then listens for itself.
 */
public class SonicLights {

    public enum signalMode {
        sonicMode,
        socketMode
    }

    private static SonicLights sonicLights = null;

    /**
     * Read only in start, so a change takes effect at the next start.
     */
    public signalMode mode = signalMode.sonicMode;
    /**
     * Set by start and cleared by stopListening; openActivity checks it so that codes arriving
     * after a stop are ignored.
     */
    public boolean listening;
    public boolean debug;
    public String campaignID;

    private Context context;
    private Date endDate;
    /**
     * Reset by each start that finds the window open, so one activity opens per start.
     */
    private boolean activityOpened;
    private SonicSignalDetector ssd;
    private SocketSignalDetector skd;
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable endOfCampaign = new Runnable() {
        public void run() {
            Log.i("Main", "SONIC LIGHTS CAMPAIGN ENDED");
            stopListening();
        }
    };

    private SonicLights() {
    }

    public static SonicLights sharedSonicLights() {
        if (sonicLights == null) {
            sonicLights = new SonicLights();
        }
        return sonicLights;
    }

    /**
     * Listens in the set mode only while now lies between startDate and endDate, and stops at
     * endDate. Outside the window nothing happens.
     */
    public void start(String campaignId, Date startDate, Date endDate, Context context) {
        this.campaignID = campaignId;
        // Stored before the window check, so downloadScript and analytics work even when the
        // campaign is not open.
        this.context = context.getApplicationContext();
        this.endDate = endDate;

        Date now = new Date();
        // Date.before and after are strict, so a start exactly at startDate or endDate still
        // listens.
        if (now.before(startDate) || now.after(endDate)) {
            Log.i("Main", "SONIC LIGHTS CAMPAIGN NOT OPEN " + startDate + " - " + endDate);
            return;
        }

        activityOpened = false;
        listening = true;

        if (mode == signalMode.sonicMode) {
            ssd = SonicSignalDetector.getInstance(context);
            ssd.setSonicSignalDetectorEvent(new SonicSignalDetectorEvent() {
                @Override
                public void didReceiveSignal(ArrayList<String> sounds) {
                    // The detector clears its list later, so it is copied here.
                    openActivity(new ArrayList<String>(sounds));
                }

                // Audio and tone events are ignored; only a complete signal opens the show.
                @Override
                public void didReceiveAudio(short[] audio) {
                }

                @Override
                public void didReceiveTone(String tone) {
                }
            });
        } else {
            // getInstance also starts the reader thread if none is running.
            skd = SocketSignalDetector.getInstance(this.context);
            skd.setSocketSignalDetectorEvent(new SocketSignalDetectorEvent() {
                @Override
                public void didReceiveSocketSignal(ArrayList<String> code) {
                    openActivity(code);
                }

                @Override
                public void didReceiveSyncSocketSignal(ArrayList<String> code, Date date) {
                    openActivity(code);
                }
            });
        }

        // Removing first keeps a single pending stop when start runs again. The delay is the ms
        // left until endDate: a window ending 90000 ms from now stops listening after 90 s.
        handler.removeCallbacks(endOfCampaign);
        handler.postDelayed(endOfCampaign, endDate.getTime() - now.getTime());
    }

    /**
     * Opens the show once, on the main thread, with the code that arrived and this device's group.
     */
    private void openActivity(final ArrayList<String> code) {
        // Posted to the main thread, so the checks and the setting of activityOpened run one post
        // at a time; two codes arriving together still open one activity.
        handler.post(new Runnable() {
            public void run() {
                // The end date is checked again because a code may be posted just before
                // endOfCampaign runs.
                if (activityOpened || !listening || new Date().after(endDate)) {
                    return;
                }
                activityOpened = true;
                Log.i("Main", "SONIC LIGHTS FIRST CODE " + code);

                Intent intent = new Intent(context, SonicLightsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("code", code);
                // The group number is read at the moment the activity opens, not at start.
                intent.putExtra("groupNumber", BeaconGroupManager.getInstance(context).groupNumber);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Stops the microphone or closes the control connection; getInstance on either detector
     * starts it again.
     */
    public void stopListening() {
        listening = false;

        // The null checks cover a detector or microphone that was never set up.
        if (ssd != null && ssd.mic != null) {
            ssd.mic.stopRecording();
        }
        if (skd != null) {
            skd.stop();
        }
    }

    /**
     * Downloads the campaign's script and caches it as a serialized String in
     * "<cacheDir>script.srl", where SonicLightsActivity reads it.
     */
    public void downloadScript() {
        if (context == null || campaignID == null) {
            return;
        }
        // The URL is the manifest's soniclights_script_url with the campaign ID and ".json"
        // appended: a base ending in "scripts/" and campaign 42 give "scripts/42.json".
        new AsyncScriptDownload().execute(getMetaData("soniclights_script_url") + campaignID + ".json");
    }

    public void captureAnalyticsForActiveUsers() {
        captureAnalytics("Active Users");
    }

    public void captureAnalyticsForWinners() {
        captureAnalytics("Contest Winners");
    }

    private void captureAnalytics(String action) {
        if (context == null) {
            return;
        }
        String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The label joins the device ID, the Android release and the model with slashes.
        Analytics.getInstance(context).trackEventWithCategory(campaignID, action, deviceID + "/Android " + Build.VERSION.RELEASE + "/" + Build.MODEL);
    }

    /**
     * Throws IllegalStateException if the package is not found; Bundle.getString returns null for
     * a missing key.
     */
    String getMetaData(String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private class AsyncScriptDownload extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                URL u = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");

                InputStream in = new BufferedInputStream(conn.getInputStream());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
                String script = out.toString("UTF-8");

                // The string is written with writeObject, so a reader must use
                // ObjectInputStream.readObject rather than read the file as text.
                ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(new File(context.getCacheDir(), "") + "script.srl"));
                os.writeObject(script);
                os.close();
                Log.i("Main", "SONIC LIGHTS SCRIPT DOWNLOADED " + params[0]);
            } catch (Exception e) {
                // Any network or file failure is only printed; the caller learns nothing of it.
                e.printStackTrace();
            }
            // The result is the same constant whether the download worked or not, and this class
            // has no onPostExecute to read it.
            return "Executed";
        }
    }
}
