/*
 * Logs the user into the friend finder through Parse's Facebook utilities, then opens
 * FriendFinderFragment. After login, loadData asks the Facebook Graph API for the current user and
 * stores the name and id on the Parse user and the Parse installation. It also replaces every
 * FacebookUser row in Realm with one new row. goToFriendFinder then passes the name and id as
 * arguments. When a linked Parse user already exists, onResume skips the button: it reuses the
 * cached Realm row or, if there is none, fetches the user again.
 */
package com.quarotor.events.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.special.ResideMenu.ResideMenu;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.FacebookUser;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Arrays;
import java.util.List;

public class FriendFinderLoginFragment extends Fragment {

    private View parentView;
    private ResideMenu resideMenu;
    /**
     * Opened in onAttach and closed in onDestroy; holds the cached FacebookUser row read in
     * onResume.
     */
    private Realm realm;
    private ProgressBar progressBar;
    MenuActivity parentActivity = null;
    /**
     * Holds the Facebook user id, stored as "facebookID" on the Parse user and passed on as the
     * "profilePhotoID" argument.
     */
    private String profilePhotoID = "";
    private String name = "";

    public FriendFinderLoginFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        parentView = inflater.inflate(R.layout.friend_finder_login, container, false);

        parentActivity = (MenuActivity) getActivity();
        parentActivity.changeTitle("Login to Friend Finder");

        Button loginButton = (Button) parentView
                .findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                FriendFinderLoginFragment.this.onLoginClick(clickedView);

            }
        });

        Button faqsButton = (Button) parentView
                .findViewById(R.id.faqsButton);
        faqsButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                parentActivity.showFriendFinderFAQs();
            }
        });

        progressBar = (ProgressBar)parentView.findViewById(R.id.progressBar);

        return parentView;
    }

    public void onLoginClick(View v) {
        // Facebook read permissions requested at login.
        List<String> permissions = Arrays.asList("public_profile", "email", "user_friends");
        ParseFacebookUtils.logIn(permissions, getActivity(), new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException err) {
                // A null user (for example, a cancelled login) leaves the screen as it is, without
                // the progress bar.
                if (user != null) {
                    loadData();
                }
            }
        });
    }

    private void loadData () {
        // The progress bar stays visible until goToFriendFinder or one of the failure branches
        // hides it.
        progressBar.setVisibility(View.VISIBLE);
        Request request = Request.newMeRequest(ParseFacebookUtils.getSession(), new Request.GraphUserCallback() {
            // callback after Graph API response with user object
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user != null) {

                    try {
                        ParseUser currentUser = ParseUser.getCurrentUser();

                        name = user.getName();
                        profilePhotoID = user.getId();

                        currentUser.put("name", name);
                        currentUser.put("facebookID", profilePhotoID);

                        // The save is started in the background and not awaited, so navigation
                        // goes ahead whether or not it succeeds.
                        currentUser.saveInBackground();

                        ParseInstallation.getCurrentInstallation().put("user", currentUser);
                        ParseInstallation.getCurrentInstallation().saveInBackground();

                        // Clearing all rows before creating one in the same transaction keeps at
                        // most one FacebookUser cached, which onResume reads with first().
                        realm.beginTransaction();
                        RealmResults<FacebookUser> facebookUsers = realm.where(FacebookUser.class).findAll();
                        facebookUsers.clear();
                        FacebookUser aFacebookUser = realm.createObject (FacebookUser.class);
                        aFacebookUser.setFacebookId(profilePhotoID);
                        aFacebookUser.setName(name);
                        realm.commitTransaction();
                        goToFriendFinder();
                    } catch (Exception e) {
                        // Any failure while storing hides the progress bar and stays on this
                        // screen.
                        progressBar.setVisibility(View.GONE);
                    }
                } else if (response.getError() != null) {
                    // A Graph request error also hides the progress bar without navigating.
                    progressBar.setVisibility(View.GONE);
                    if (response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_RETRY) {
                    } else if (response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION) {
                    }
                }
            }
        });
        request.executeAsync();
    }

    private void goToFriendFinder () {
        progressBar.setVisibility(View.GONE);
        System.out.println("GO TO FRIEND FINDER");
        FriendFinderFragment friendFinderFragment = new FriendFinderFragment();
        Bundle args = new Bundle();
        // FriendFinderFragment receives the user through these two argument keys.
        args.putString("profilePhotoID", profilePhotoID);
        args.putString("name", name);
        friendFinderFragment.setArguments(args);
        parentActivity.changeFragment(friendFinderFragment);
    }

    @Override
    public void onResume() {
        super.onResume();

        ParseUser currentUser = ParseUser.getCurrentUser();

        // Auto-navigation happens only for a current Parse user already linked to Facebook;
        // otherwise the login button is left for the user.
        if (currentUser != null && ParseFacebookUtils.isLinked(currentUser)) {
            RealmResults<FacebookUser> facebookUsers = realm.where(FacebookUser.class).findAll();
            // A cached row lets the fragment go on without a network call; with no row, loadData
            // fetches and caches the user again.
            if (facebookUsers.size() > 0) {
                FacebookUser facebookUser = facebookUsers.first();
                name = facebookUser.getName();
                profilePhotoID = facebookUser.getFacebookId();
                goToFriendFinder();
            } else {
                loadData();
            }
        }

        // The screen view is tracked on every resume, including ones that go straight on to the
        // friend finder.
        Analytics.getInstance(this.getActivity()).trackScreenWithName("Friend Finder Login Screen");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        parentView = null;
        // Cleared with the view; goToFriendFinder reads this field to change fragments.
        parentActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        realm.close();
    }
}
