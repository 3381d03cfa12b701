/*
 * Collects a player's name, email, phone and zip code to sign up for the scavenger hunt. playNow
 * checks that all four fields have text and the terms box is ticked, then saves a
 * ScavengerHuntUser object to Parse in the background. On success the new objectId is stored in
 * shared preferences and the user moves to the challenges screen. Every failure shows an alert and
 * re-enables the button. The terms button opens the terms screen.
 */
package com.quarotor.events.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.special.ResideMenu.ResideMenu;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.model.Analytics;

public class SignUpScavengerHuntFragment extends Fragment {

    MenuActivity parentActivity = null;

    private ResideMenu resideMenu;
    private View parentView;
    private TextView titleTextView;
    private EditText fullNameTextField;
    private EditText emailTextField;
    private EditText phoneTextField;
    private EditText zipcodeTextField;
    private CheckBox termsCheckBox;
    private Button termsButton;
    private Button playNowButton;

    private ProgressBar progressBar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        parentView = inflater.inflate(R.layout.signup_scavenger_hunt, container, false);

        parentActivity = (MenuActivity) getActivity();
        parentActivity.changeTitle("Scavenger Hunt");

        titleTextView = (TextView) parentView.findViewById(R.id.titleTextView);
        fullNameTextField = (EditText) parentView.findViewById(R.id.fullNameTextField);
        emailTextField = (EditText) parentView.findViewById(R.id.emailTextField);
        phoneTextField = (EditText) parentView.findViewById(R.id.phoneTextField);
        zipcodeTextField = (EditText) parentView.findViewById(R.id.zipcodeTextField);
        termsCheckBox = (CheckBox) parentView.findViewById(R.id.checkBox);

        playNowButton = (Button) parentView.findViewById(R.id.playNowButton);
        playNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playNow();
            }

        });

        termsButton = (Button) parentView.findViewById(R.id.termsButton);
        termsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewTerms();
            }

        });

        Typeface tf1 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Thin.ttf");
        Typeface tf2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Medium.otf");
        titleTextView.setTypeface(tf1);
        termsButton.setTypeface(tf1);
        playNowButton.setTypeface(tf2);

        progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);

        return parentView;
    }

    private void playNow() {

        // Disabling first stops a second tap from saving another user while a save is running.
        // Every branch below hides the spinner and re-enables the button.
        playNowButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);


        // Each field needs a non-blank trimmed value; for example, a name of three spaces counts
        // as empty. The trim applies only to this check, and the saved values keep any surrounding
        // spaces.
        if (!fullNameTextField.getText().toString().trim().isEmpty() &&
                !emailTextField.getText().toString().trim().isEmpty() &&
                !phoneTextField.getText().toString().trim().isEmpty() &&
                !zipcodeTextField.getText().toString().trim().isEmpty()) {

            // The terms check runs only after all fields are filled, so a user with empty fields
            // and an unticked box sees only the fields message.
            if (!termsCheckBox.isChecked()) {
                showAlert("Error", "You must agree to the terms");

                progressBar.setVisibility(View.GONE);
                playNowButton.setEnabled(true);

            } else {

                // The four values are saved as typed, with no format check on email, phone or zip
                // code.
                final ParseObject scavengerHuntUser = new ParseObject("ScavengerHuntUser");
                scavengerHuntUser.put("fullName", fullNameTextField.getText().toString());
                scavengerHuntUser.put("email", emailTextField.getText().toString());
                scavengerHuntUser.put("phone", phoneTextField.getText().toString());
                scavengerHuntUser.put("zipcode", zipcodeTextField.getText().toString());
                scavengerHuntUser.saveInBackground(new SaveCallback() {
                    public void done(ParseException e) {

                        if (e == null) {

                            // The spinner and button are reset before the preferences write and
                            // the navigation.
                            progressBar.setVisibility(View.GONE);
                            playNowButton.setEnabled(true);

                            // The objectId is known only after a successful save, so it is stored
                            // here. It goes under "scavengerHuntUser" in the same "com.quarotor"
                            // preferences file the challenges screen reads points from, also when
                            // the user has left the screen. commit writes synchronously before
                            // navigating away; a left screen navigates nowhere.
                            SharedPreferences prefs = progressBar.getContext().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("scavengerHuntUser", scavengerHuntUser.getObjectId());
                            editor.commit();

                            if (parentActivity != null) {
                                goToChallenges();
                            }

                        } else {

                            // On failure nothing is stored and the form keeps its input, so the
                            // user can tap again.
                            showAlert("Error", "Unable to save. Try again.");

                            progressBar.setVisibility(View.GONE);
                            playNowButton.setEnabled(true);

                        }
                    }
                });
            }
        } else {
            // Reached when any field is blank; nothing is sent to Parse.
            showAlert("Error", "You must fill in all fields");

            progressBar.setVisibility(View.GONE);
            playNowButton.setEnabled(true);

        }
    }

    private void viewTerms() {

        ScavengerHuntTermsFragment scavengerHuntTermsFragment = new ScavengerHuntTermsFragment();
        // parentActivity is set in onCreateView and cleared in onDestroyView. This helper and
        // goToChallenges run only from a button click or from the null-checked save callback.
        parentActivity.changeFragment(scavengerHuntTermsFragment);

    }

    private void goToChallenges() {

        ScavengerHuntChallengesFragment scavengerHuntChallengesFragment = new ScavengerHuntChallengesFragment();
        parentActivity.changeFragment(scavengerHuntChallengesFragment);
    }

    private void showAlert(String title, String message) {
        // Builds the alert on the fragment's activity, so the fragment must be attached. The
        // single OK button only dismisses it.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a screen view on each resume.
        Analytics.getInstance(getActivity()).trackScreenWithName("Scavenger Hunt Sign Up Screen");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once parentActivity is null, a save that finishes later skips navigation, but its
        // objectId is still stored.
        parentView = null;
        parentActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
