/*
 * Shows the scavenger hunt terms text, loaded from the Parse "Setting" class. onCreateView builds
 * the view, sets its fonts and wires the close button, then calls downloadTerms. downloadTerms
 * fetches the Setting rows and copies the value of the one named "scavengerHuntTerms" into the
 * terms view on the UI thread. The close button pops this screen off the back stack.
 */
package com.quarotor.events.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.special.ResideMenu.ResideMenu;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.model.Analytics;

import java.util.List;

public class ScavengerHuntTermsFragment extends Fragment {

    MenuActivity parentActivity = null;

    private ResideMenu resideMenu;
    private View parentView;
    private ImageButton closeButton;
    private TextView titleTextView;
    private TextView termsTextView;
    private ProgressBar progressBar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        parentView = inflater.inflate(R.layout.scavenger_hunt_terms, container, false);

        parentActivity = (MenuActivity) getActivity();
        parentActivity.changeTitle("Scavenger Hunt");

        titleTextView = (TextView) parentView.findViewById(R.id.titleTextView);
        termsTextView = (TextView) parentView.findViewById(R.id.termsTextView);

        closeButton = (ImageButton) parentView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pops the fragment back stack at once rather than scheduling the pop.
                getFragmentManager().popBackStackImmediate();
            }

        });

        // A thin face for the title and a light face for the body, both read from the app's assets
        // each time the view is created.
        Typeface tf1 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Thin.ttf");
        Typeface tf2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Light.ttf");
        titleTextView.setTypeface(tf1);
        termsTextView.setTypeface(tf2);

        progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);

        downloadTerms();

        return parentView;
    }

    private void downloadTerms() {
        // Fetches the Setting rows and filters them on the client. Rows missing a name or a value
        // are skipped, and on error the terms text keeps its layout value.
        ParseQuery<ParseObject> settingsQuery = ParseQuery.getQuery("Setting");
        settingsQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> settingsObjects, ParseException e) {
                if (e == null) {
                    for (ParseObject anObject : settingsObjects) {

                        if(anObject.get("settingName") != null && anObject.get("settingValue") != null) {
                            // If several rows carry this name, each one posts a text update, and
                            // the last to run wins.
                            if(anObject.get("settingName").equals("scavengerHuntTerms")) {
                                final String settingValue = anObject.getString("settingValue");
                                // the fragment may have been left before the query finished
                                if(getActivity() != null) {
                                    // Posted to the UI thread so the view is updated there.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            termsTextView.setText(settingValue);
                                        }
                                    });
                                }
                            }

                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a screen view on each resume, so coming back from another screen counts again.
        Analytics.getInstance(getActivity()).trackScreenWithName("Scavenger Hunt Terms Screen");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view and activity references once the view is destroyed.
        parentView = null;
        parentActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
