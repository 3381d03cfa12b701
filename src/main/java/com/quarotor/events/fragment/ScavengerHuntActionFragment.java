/*
 * Drives the screen for one scavenger hunt challenge, from showing it to completing it. The action
 * button picks one of three routes from the challenge's fields: a photo result through
 * onActivityResult, beacon ranging, or location updates. Every route ends in completeChallenge,
 * which writes the local store, the points preference and a Parse object. The beacon and location
 * routes share the searching flag, the progress bar and one timeout Runnable, and stopSearching
 * ends a search whether it succeeded, timed out or the screen paused. The Realm opened in onAttach
 * serves every challenge lookup until onDestroy closes it.
 */
package com.quarotor.events.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.LocationManager;
import com.quarotor.events.model.ScavengerHuntChallenge;
import com.quarotor.events.model.ScavengerHuntCompleted;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Shows one challenge, found by the "objectId" argument, and completes it the way the challenge
 * asks:
 * - a photo (type "photo", or tweetWithPhoto set): taken with the camera or chosen from the
 *   gallery;
 * - a beacon (usesBeacons set): any beacon whose major is beaconMajor ranged nearby;
 * - otherwise a check-in: the device within NEAR_ENOUGH_METERS of locationLat/locationLon.
 * Completing stores a ScavengerHuntCompleted with the challenge's objectId (which is how the
 * completed flag comes back after a re-import), marks the challenge completed, adds its points to
 * "scavengerHuntPoints" and saves a ScavengerHuntCompleted object for the "scavengerHuntUser" on
 * Parse.
 */
public class ScavengerHuntActionFragment extends Fragment {

    private static final String TAG = "ScavengerHuntAction";

    /**
     * How close, in meters, the device must be to the challenge location to check in.
     */
    private static final float NEAR_ENOUGH_METERS = 100;

    /**
     * How long a beacon or location search runs before giving up, in milliseconds.
     */
    private static final long SEARCH_TIMEOUT = 1000 * 20;

    /**
     * The longest side, in pixels, of a photo chosen from the gallery before it is uploaded.
     */
    private static final int MAX_PHOTO_SIZE = 1024;

    /**
     * Set in setUpViews; used for the title and to hand the stored photo's path through
     * cameraImageURL.
     */
    MenuActivity parentActivity = null;

    private View parentView;
    private TextView titleTextView;
    private TextView pointsTextView;
    private TextView descriptionTextView;
    private ImageView imageView;
    private Button actionButton;
    private ProgressBar progressBar;
    private DisplayImageOptions options;

    /**
     * Every getChallenge call and the completion transaction go through this one instance.
     */
    private Realm realm;
    /**
     * Taken from the arguments. When it is null, every lookup returns null and the button reads
     * "Challenge Unavailable". It also names the photo file and the Parse challenge pointer.
     */
    private String objectId;

    /**
     * Non-null only while a beacon search runs; searchTimeout reads this to tell which kind of
     * search timed out.
     */
    private BeaconManager beaconManager;
    private Region beaconRegion;
    private android.location.LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * The last fix tested during the current search, reset to null when a location search starts;
     * the timeout uses it to choose its message.
     */
    private Location lastLocation;
    /**
     * True from startSearching until stopSearching. The ranging and location callbacks test it, so
     * a callback arriving after a stop or a success does nothing.
     */
    private boolean searching = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; searchTimeout runs there.
     */
    private Handler timeoutHandler = new Handler();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Opened on attach and closed in onDestroy.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        parentView = inflater.inflate(R.layout.scavenger_hunt_action, container, false);

        Bundle args = getArguments();
        // With no arguments, objectId stays null and the screen shows the unavailable state.
        if (args != null) {
            objectId = args.getString("objectId", null);
        }

        // While the challenge picture loads, and when it is missing or fails, section_load is
        // shown; loaded images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.section_load)
                .showImageForEmptyUri(R.drawable.section_load)
                .showImageOnFail(R.drawable.section_load)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();

        setUpViews();

        return parentView;
    }

    /**
     * Looked up again on every use: a re-import replaces all challenge rows, so a kept reference
     * could point at a deleted row.
     */
    private ScavengerHuntChallenge getChallenge() {
        if (objectId == null) {
            return null;
        }
        // findFirst gives null when no row matches, and every caller treats null as an unavailable
        // challenge.
        return realm.where(ScavengerHuntChallenge.class).equalTo("objectId", objectId).findFirst();
    }

    private void setUpViews() {
        parentActivity = (MenuActivity) getActivity();
        parentActivity.changeTitle("Scavenger Hunt");

        titleTextView = (TextView) parentView.findViewById(R.id.titleTextView);
        pointsTextView = (TextView) parentView.findViewById(R.id.pointsTextView);
        descriptionTextView = (TextView) parentView.findViewById(R.id.descriptionTextView);
        imageView = (ImageView) parentView.findViewById(R.id.imageView);
        actionButton = (Button) parentView.findViewById(R.id.actionButton);
        progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        Typeface tf1 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Thin.ttf");
        Typeface tf2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Light.ttf");
        Typeface tf3 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Medium.otf");
        titleTextView.setTypeface(tf1);
        descriptionTextView.setTypeface(tf2);
        pointsTextView.setTypeface(tf3);
        actionButton.setTypeface(tf3);

        // A missing challenge leaves the texts at their layout defaults; the button is still set
        // by updateActionButton below.
        ScavengerHuntChallenge challenge = getChallenge();
        if (challenge != null) {
            titleTextView.setText(challenge.getChallengeTitle());
            descriptionTextView.setText(challenge.getChallengeDescription());
            pointsTextView.setText(challenge.getPoints() + " PTS");

            if (challenge.getPhoto() != null && !challenge.getPhoto().isEmpty()) {
                ImageLoader.getInstance().displayImage(challenge.getPhoto(), imageView, options);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScavengerHuntChallenge challenge = getChallenge();
                // The row is checked again at tap time, so a challenge completed or removed since
                // the label was set ignores the tap.
                if (challenge == null || challenge.isCompleted()) {
                    return;
                }

                // A photo requirement wins over usesBeacons, and a beacon over location.
                // updateActionButton tests in the same order, so its label always matches what the
                // tap does.
                if (needsPhoto(challenge)) {
                    showPhotoChoice();
                } else if (challenge.isUsesBeacons()) {
                    startBeaconSearch(challenge.getBeaconMajor());
                } else {
                    startLocationSearch(challenge.getLocationLat(), challenge.getLocationLon());
                }
            }
        });

        // Runs after the listener is set, so the first label reflects the stored state, for
        // example "Completed" for a challenge finished earlier.
        updateActionButton();
    }

    private boolean needsPhoto(ScavengerHuntChallenge challenge) {
        return "photo".equalsIgnoreCase(challenge.getType()) || challenge.isTweetWithPhoto();
    }

    /**
     * Missing and completed are tested before searching, and searching before the challenge type,
     * so a running search shows "Searching..." whatever the type.
     */
    private void updateActionButton() {
        ScavengerHuntChallenge challenge = getChallenge();

        if (challenge == null) {
            actionButton.setText("Challenge Unavailable");
            actionButton.setEnabled(false);
        } else if (challenge.isCompleted()) {
            actionButton.setText("Completed");
            actionButton.setEnabled(false);
        } else if (searching) {
            actionButton.setText("Searching...");
            actionButton.setEnabled(false);
        } else {
            if (needsPhoto(challenge)) {
                actionButton.setText("Add Photo");
            } else if (challenge.isUsesBeacons()) {
                actionButton.setText("Find Beacon");
            } else {
                actionButton.setText("Check In");
            }
            actionButton.setEnabled(true);
        }
    }

    // Photo challenges

    private void showPhotoChoice() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getString(R.string.store_picture_title));
        alertDialog.setMessage(getString(R.string.store_picture_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Camera", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Without EXTRA_OUTPUT the camera returns the picture as a Bitmap in the result.
                startPhotoActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                        MenuActivity.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Gallery", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The gallery result arrives as a content URI in the result's data, which
                // decodePhoto reads.
                startPhotoActivity(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        MenuActivity.CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void startPhotoActivity(Intent intent, int requestCode) {
        try {
            // Started from the fragment rather than from the activity, so that the result comes
            // back to this fragment's onActivityResult.
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            showAlert("Photo", "No camera or photo app is available.");
        }
    }

    /**
     * MenuActivity passes results on to this fragment through FragmentActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or an empty result is dropped without a message.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        Bitmap bitmap = null;
        if (requestCode == MenuActivity.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The camera may return no extras; bitmap then stays null and the alert below is
            // shown.
            if (data.getExtras() != null) {
                bitmap = (Bitmap) data.getExtras().get("data");
            }
        } else if (requestCode == MenuActivity.CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (data.getData() != null) {
                bitmap = decodePhoto(data.getData());
            }
        } else {
            // Any other request code is left alone.
            return;
        }

        if (bitmap == null) {
            showAlert("Photo", "The photo could not be read. Try again.");
            return;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 80; the same bytes go both to the local file and to Parse.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        byte[] photoData = stream.toByteArray();

        // The photo is kept in the app's files so it can be shown again; cameraImageURL holds its
        // path.
        File photoFile = new File(getActivity().getFilesDir(), "scavenger_hunt_" + objectId + ".jpg");
        // The file name holds objectId, so each challenge has one file and a new photo overwrites
        // it. If the write fails, cameraImageURL keeps its earlier value and the challenge is
        // still completed.
        try {
            FileOutputStream out = new FileOutputStream(photoFile);
            out.write(photoData);
            out.close();
            parentActivity.cameraImageURL = photoFile.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Unable to store the photo", e);
        }

        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(bitmap);

        // The upload takes the bytes and not the file, so a failed file write does not block
        // completion.
        completeChallenge(photoData);
    }

    /**
     * Reads a chosen image scaled down so that its longest side is at most MAX_PHOTO_SIZE.
     */
    private Bitmap decodePhoto(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the width and height, without allocating the pixels.
            bounds.inJustDecodeBounds = true;
            InputStream in = getActivity().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();

            int sampleSize = 1;
            // Halves until the longest side fits, using integer division. For a 4000x3000 image:
            // 4000/1 and 4000/2 are above 1024, 4000/4 = 1000 is not, so sampleSize is 4 and the
            // decode gives about 1000x750.
            while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_PHOTO_SIZE) {
                sampleSize *= 2;
            }

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            in = getActivity().getContentResolver().openInputStream(uri);
            // A null result for data that cannot be decoded reaches onActivityResult, which shows
            // the could-not-read alert.
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
            in.close();
            return bitmap;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Unable to read the photo", e);
            return null;
        }
    }

    // Beacon challenges

    private void startBeaconSearch(final int beaconMajor) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, or with Bluetooth off, only the alert is shown; searching stays
        // false and the button stays enabled.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            showAlert("Scavenger Hunt", getString(R.string.bluetooth_disabled));
            return;
        }

        // Started before connecting, so the timeout also covers the time the beacon service takes
        // to become ready.
        startSearching();

        // Ranges every beacon of this major, whatever its minor.
        beaconRegion = new Region("scavenger hunt " + beaconMajor, LocationManager.ESTIMOTE_PROXIMITY_UUID,
                beaconMajor, null);
        beaconManager = new BeaconManager(getActivity());
        beaconManager.setRangingListener(new BeaconManager.RangingListener() {
            @Override
            public void onBeaconsDiscovered(Region region, List<Beacon> beacons) {
                for (Beacon beacon : beacons) {
                    // Ranging callbacks can keep arriving until stopRanging. The first beacon with
                    // the right major completes the challenge, and later callbacks find searching
                    // false.
                    if (searching && beacon.getMajor() == beaconMajor) {
                        stopSearching();
                        completeChallenge(null);
                        return;
                    }
                }
            }
        });
        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                try {
                    // The search may have been stopped, which nulls beaconManager, before the
                    // service became ready; ranging is then not started.
                    if (beaconManager != null) {
                        beaconManager.startRanging(beaconRegion);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Cannot start ranging", e);
                }
            }
        });
    }

    /**
     * Does nothing when no beacon search is running, which lets stopSearching call it after a
     * location search too.
     */
    private void stopBeaconSearch() {
        if (beaconManager != null) {
            try {
                beaconManager.stopRanging(beaconRegion);
            } catch (RemoteException e) {
                Log.e(TAG, "Cannot stop ranging", e);
            }
            beaconManager.disconnect();
            beaconManager = null;
        }
    }

    // Location challenges

    private void startLocationSearch(final double latitude, final double longitude) {
        locationManager = (android.location.LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Cleared so that the timeout message describes only this search.
        lastLocation = null;

        startSearching();

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                checkLocation(location, latitude, longitude);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        try {
            // A recent fix may already be close enough; otherwise wait for fresh ones.
            for (String provider : locationManager.getProviders(true)) {
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null) {
                    // A cached fix within range completes the challenge here and clears searching,
                    // so the check below then registers no listener.
                    checkLocation(known, latitude, longitude);
                }
            }
            if (searching) {
                for (String provider : locationManager.getProviders(true)) {
                    // A minimum time and distance of 0 deliver every update from each enabled
                    // provider until stopLocationSearch removes the listener.
                    locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission", e);
        }
    }

    private void checkLocation(Location location, double latitude, double longitude) {
        // Drops fixes that arrive after the search has ended, whether by success, timeout or
        // pause.
        if (!searching) {
            return;
        }

        // Recorded before the distance test, so a timeout after any fix reports "Not Close Enough"
        // rather than "Not Found".
        lastLocation = location;

        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, distance);
        // The limit is inclusive and measured in meters: 100 m completes the challenge, 100.5 m
        // does not.
        if (distance[0] <= NEAR_ENOUGH_METERS) {
            stopSearching();
            completeChallenge(null);
        }
    }

    private void stopLocationSearch() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        // Cleared even when removeUpdates was skipped, so a later search always starts with a new
        // listener.
        locationListener = null;
    }

    // Searching, shared by beacon and location challenges

    private void startSearching() {
        searching = true;
        progressBar.setVisibility(View.VISIBLE);
        updateActionButton();
        // One timeout per search. stopSearching removes it, so success within 20 seconds cancels
        // the alert.
        timeoutHandler.postDelayed(searchTimeout, SEARCH_TIMEOUT);
    }

    private void stopSearching() {
        searching = false;
        timeoutHandler.removeCallbacks(searchTimeout);
        stopBeaconSearch();
        stopLocationSearch();
        // The null checks matter because stopSearching can run after onDestroyView has cleared
        // these views.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (actionButton != null) {
            updateActionButton();
        }
    }

    private Runnable searchTimeout = new Runnable() {
        @Override
        public void run() {
            // Read before stopSearching, which sets beaconManager to null and would hide that a
            // beacon search was running.
            boolean beaconSearch = beaconManager != null;
            stopSearching();

            if (beaconSearch) {
                showAlert("Not Found", "No challenge beacon is in range. Get closer and try again.");
            } else if (lastLocation == null) {
                showAlert("Not Found", "Your location could not be found. Try again.");
            } else {
                showAlert("Not Close Enough", "You are not at the challenge location yet. Get closer and try again.");
            }
        }
    };

    // Completion

    /**
     * photoData is the JPEG of a photo challenge, or null.
     */
    private void completeChallenge(byte[] photoData) {
        ScavengerHuntChallenge challenge = getChallenge();
        // Guards against a second completion, for example from a repeated tap or a second path
        // reaching here.
        if (challenge == null || challenge.isCompleted()) {
            return;
        }

        // Read before the transaction and reused for the analytics event and the dialog.
        final String challengeTitle = challenge.getChallengeTitle();
        final int points = challenge.getPoints();

        // The completion row and the completed flag are written in one transaction, so they are
        // stored together or not at all.
        realm.beginTransaction();
        ScavengerHuntCompleted completed = realm.createObject(ScavengerHuntCompleted.class);
        completed.setObjectId(objectId);
        challenge.setCompleted(true);
        realm.commitTransaction();

        // Points are kept as a String, as the challenges screen reads them.
        SharedPreferences prefs = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
        // The stored text is parsed, added to and written back; for example "150" plus a 25-point
        // challenge stores "175".
        int totalPoints = Integer.parseInt(prefs.getString("scavengerHuntPoints", "0")) + points;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("scavengerHuntPoints", String.valueOf(totalPoints));
        editor.commit();

        // With no stored user id, the Parse object is saved without a user pointer.
        saveCompletion(prefs.getString("scavengerHuntUser", null), points, photoData);

        Analytics.getInstance(getActivity()).trackEventWithCategory("scavenger_hunt", "challenge_completed", challengeTitle);

        // Now shows "Completed" and disables the button, since the challenge row is marked
        // completed.
        updateActionButton();

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Challenge Completed");
        alertDialog.setMessage("You earned " + points + " points!");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Back to the challenges list, which reloads and shows the new points.
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Saves the completion first and attaches the photo afterwards, so a failed upload does not
     * lose the completion itself.
     */
    private void saveCompletion(String scavengerHuntUserId, int points, byte[] photoData) {
        final ParseObject completion = new ParseObject("ScavengerHuntCompleted");
        if (scavengerHuntUserId != null) {
            completion.put("scavengerHuntUser", ParseObject.createWithoutData("ScavengerHuntUser", scavengerHuntUserId));
        }
        // Points at the challenge by its objectId without fetching it.
        completion.put("challenge", ParseObject.createWithoutData("ScavengerHuntChallenges", objectId));
        completion.put("points", points);

        final ParseFile photoFile = photoData != null ? new ParseFile("photo.jpg", photoData) : null;

        completion.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                // A failed save is only logged. The local completion and points are already
                // recorded, and nothing here retries the upload.
                if (e != null) {
                    Log.d(TAG, "Unable to save the completion: " + e.getMessage());
                    return;
                }

                if (photoFile != null) {
                    photoFile.saveInBackground(new SaveCallback() {
                        public void done(ParseException e) {
                            if (e == null) {
                                // The photo is attached only after its own upload succeeds, and
                                // the object is saved a second time; that second save's result is
                                // not checked.
                                completion.put("photo", photoFile);
                                completion.saveInBackground();
                            } else {
                                Log.d(TAG, "Unable to save the photo: " + e.getMessage());
                            }
                        }
                    });
                }
            }
        });
    }

    private void showAlert(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance(getActivity()).trackScreenWithName("Scavenger Hunt Challenge Screen");
    }

    @Override
    public void onPause() {
        super.onPause();

        // A search does not outlive the screen.
        if (searching) {
            // Stopping removes the timeout, the ranging and the location listener, so a later tap
            // starts a fresh search.
            stopSearching();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listener refers to the fragment, so it is detached along with the dropped view
        // references.
        actionButton.setOnClickListener(null);
        parentView = null;
        actionButton = null;
        progressBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the instance opened in onAttach; no lookup can run after this point.
        realm.close();
    }
}
