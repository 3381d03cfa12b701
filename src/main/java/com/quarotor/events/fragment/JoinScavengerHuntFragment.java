/*
 * Runs the scavenger hunt welcome screen. Its title, intro text and image come from Parse Setting
 * objects fetched on every resume, and its join button goes to challenges when a scavengerHuntUser
 * preference exists, or to sign-up otherwise. The same fetch reads scavengerHuntVersion. When the
 * stored version matches, a user who already exists is sent straight to challenges. When the
 * stored version is missing or different, points are reset to "0", the new version is stored and
 * every ScavengerHuntCompleted row is deleted. Navigation goes through parentActivity, which is
 * set in onCreateView and cleared in onDestroyView.
 */
package com.quarotor.events.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.special.ResideMenu.ResideMenu;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.ScavengerHuntCompleted;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class JoinScavengerHuntFragment extends Fragment {

	private View						parentView;
	private ResideMenu  resideMenu;
    private Button joinNowButton;
    private TextView introTextView, titleTextView;
    private DisplayImageOptions options;
    private ImageView imageView;
    /**
     * Stays "0" when no scavengerHuntVersion setting is returned; the stored version is compared
     * with it after the settings loop.
     */
    private String scavengerHuntVersion = "0";

    /**
     * Null once the view is destroyed; the delayed navigation in the settings callback checks it
     * before moving on.
     */
    MenuActivity parentActivity = null;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        parentView = inflater.inflate(R.layout.join_scavenger_hunt, container, false);

        parentActivity = ((MenuActivity) getActivity());

        parentActivity.changeTitle("Scavenger Hunt");

        joinNowButton = (Button)parentView.findViewById(R.id.joinNowButton);
        joinNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences mPrefs = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
                // Only the presence of the key decides between challenges and sign-up; its value
                // is not read.
                if (mPrefs.contains("scavengerHuntUser")) {
                    goToChallenges();
                }else{
                    goToSignUp();
                }
            }
        });

        titleTextView = (TextView)parentView.findViewById(R.id.titleTextView);
        introTextView = (TextView)parentView.findViewById(R.id.introTextView);

        imageView = (ImageView)parentView.findViewById(R.id.imageView);

        // Sets the image height to two thirds of the screen width. Example: 1080 px wide at
        // density 3 gives 360 dp, then 720 / 3 = 240 dp, which applyDimension turns back into 720
        // px.
        ViewGroup.LayoutParams params = imageView.getLayoutParams();

        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        int height = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (int)(dpWidth * 2)/3,
                getResources().getDisplayMetrics()
        );

        params.height = height; //this is in pixels

        imageView.setLayoutParams(params);

        Typeface tf1 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Thin.ttf");
        Typeface tf2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Light.ttf");
        Typeface tf3 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Medium.otf");

        titleTextView.setTypeface(tf1);
        introTextView.setTypeface(tf2);
        joinNowButton.setTypeface(tf3);

        // The same placeholder shows while loading, for an empty URI and on failure. RGB_565 drops
        // alpha and uses two bytes per pixel.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.section_load)
                .showImageForEmptyUri(R.drawable.section_load)
                .showImageOnFail(R.drawable.section_load)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();

		return parentView;

	}

    /**
     * Each recognised setting updates its view through runOnUiThread; getActivity is checked per
     * object because the fragment may detach mid-loop. The version check runs only after the loop,
     * so scavengerHuntVersion holds the last version seen. When the query fails, nothing happens
     * at all, including the reset.
     */
    private void downloadIntroSettings() {
        ParseQuery<ParseObject> settingsQuery = ParseQuery.getQuery("Setting");
        settingsQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> settingsObjects, ParseException e) {
                if (e == null) {
                    for (ParseObject anObject : settingsObjects) {
                        if (anObject.get("settingName") != null && anObject.get("settingValue") != null && getActivity() != null) {
                            if (anObject.get("settingName").equals("scavengerHuntIntroTitle")) {
                                final String settingValue = anObject.getString("settingValue");

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        titleTextView.setText(settingValue);
                                    }
                                });

                            }else if (anObject.get("settingName").equals("scavengerHuntIntroText")) {
                                final String settingValue = anObject.getString("settingValue");

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        introTextView.setText(settingValue);
                                    }
                                });

                            }else if (anObject.get("settingName").equals("scavengerHuntIntroImage")) {
                                final String settingValue = anObject.getString("settingValue");

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImageLoader.getInstance().displayImage(settingValue, imageView, options);
                                    }
                                });

                            }else if (anObject.get("settingName").equals("scavengerHuntVersion")){
                                // Not posted to the UI thread; it is only read by the version
                                // check later in this callback.
                                scavengerHuntVersion = anObject.getString("settingValue");
                            }
                        }
                    }
                    // the fragment may have been detached while the query was running
                    if (getActivity() == null) {
                        return;
                    }
                    SharedPreferences prefs = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
                    // A matching version keeps the stored points and completed challenges
                    // untouched.
                    if(prefs.contains("scavengerHuntVersion") && prefs.getString("scavengerHuntVersion","").equals(scavengerHuntVersion)){
                        System.out.println("version is up to date and user already created so going to challenges");
                        if (prefs.contains("scavengerHuntUser")) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A screen already left (JOIN NOW, the menu) goes nowhere.
                                    if (parentActivity != null) {
                                        goToChallenges();
                                    }
                                }
                            });
                        }
                    }else{
                        System.out.println("version does not exist or is different so resetting score");
                        // A first visit with no stored version also lands here. Storing the
                        // version now makes the next visit match.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("scavengerHuntPoints", "0");
                        editor.putString("scavengerHuntVersion", scavengerHuntVersion);
                        editor.commit();

                        // Uses its own Realm instance, opened and closed here, and deletes all
                        // completed-challenge rows in a single transaction.
                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        RealmResults<ScavengerHuntCompleted> challenges = realm.where(ScavengerHuntCompleted.class).findAll();
                        challenges.clear();
                        realm.commitTransaction();
                        realm.close();

                    }

                }
            }
        });

    }

    private void goToChallenges(){
        // Requires parentActivity to be non-null, which holds only between onCreateView and
        // onDestroyView.
        ScavengerHuntChallengesFragment scavengerHuntChallengesFragment = new ScavengerHuntChallengesFragment();
        parentActivity.changeFragment(scavengerHuntChallengesFragment);
    }

    private void goToSignUp(){
        SignUpScavengerHuntFragment signUpScavengerHuntFragment = new SignUpScavengerHuntFragment();
        parentActivity.changeFragment(signUpScavengerHuntFragment);
    }

	@Override
	public void onResume() {
		super.onResume();
        // Runs on every resume, so returning to this screen can again forward a registered user
        // straight to challenges.
        downloadIntroSettings();
        Analytics.getInstance(getActivity()).trackScreenWithName("Scavenger Hunt Welcome Screen");
	}

    @Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        // Clearing parentActivity makes a settings callback that finishes after the view is gone
        // skip navigation.
        parentView = null;
        parentActivity = null;
	}

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
