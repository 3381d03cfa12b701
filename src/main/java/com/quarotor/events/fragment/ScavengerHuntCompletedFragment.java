/*
 * Shows the scavenger hunt challenges marked completed in the local Realm, each with its points,
 * plus their summed total. A Realm instance opened in onAttach serves the query that onCreateView
 * runs through loadData. setUpViews must run before loadData, because loadData writes into the
 * text views and list view that setUpViews looks up. Rows come from a private ArrayAdapter over
 * the live query results. View references are dropped in onDestroyView, while the Realm stays open
 * until onDestroy.
 */
package com.quarotor.events.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.ScavengerHuntChallenge;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Lists the completed scavenger hunt challenges with the points each gave, and their total.
 */
public class ScavengerHuntCompletedFragment extends Fragment {

    /**
     * Set by casting getActivity() in setUpViews, so this fragment only works inside a
     * MenuActivity; any other host makes the cast throw ClassCastException.
     */
    MenuActivity parentActivity = null;

    private View parentView;
    private ListView listView;
    private TextView titleTextView;
    private TextView pointsTextView;

    private Realm realm;
    /**
     * Backs the list adapter and is only readable while realm is still open.
     */
    private RealmResults<ScavengerHuntChallenge> completedChallenges;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Opened on attach and closed in onDestroy.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the screen follow any sensor orientation; the request stays on the activity after
        // this fragment is gone.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        parentView = inflater.inflate(R.layout.scavenger_hunt_completed, container, false);

        setUpViews();
        // Depends on the views found by setUpViews; swapping these two calls would give a
        // NullPointerException on titleTextView.
        loadData();

        return parentView;
    }

    private void setUpViews() {
        parentActivity = (MenuActivity) getActivity();
        parentActivity.changeTitle("Scavenger Hunt");

        titleTextView = (TextView) parentView.findViewById(R.id.titleTextView);
        pointsTextView = (TextView) parentView.findViewById(R.id.pointsTextView);
        listView = (ListView) parentView.findViewById(R.id.listView);

        // Both fonts are read from assets each time the view is created; a missing asset file
        // makes createFromAsset throw.
        Typeface tf1 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Thin.ttf");
        Typeface tf2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Semibold.otf");
        titleTextView.setTypeface(tf1);
        pointsTextView.setTypeface(tf2);
    }

    private void loadData() {
        // Matches the field by its name, so renaming completed in ScavengerHuntChallenge breaks
        // this query at runtime, not at compile time.
        completedChallenges = realm.where(ScavengerHuntChallenge.class).equalTo("completed", true).findAll();

        int totalPoints = 0;
        for (int i = 0; i < completedChallenges.size(); i++) {
            // Plain int sum: completed challenges worth 10, 25 and 5 give 40, shown as "TOTAL: 40
            // PTS". No results leave 0.
            totalPoints += completedChallenges.get(i).getPoints();
        }

        // With no results the heading changes but the total line still reads "TOTAL: 0 PTS".
        if (completedChallenges.size() > 0) {
            titleTextView.setText("Challenges Completed");
        } else {
            titleTextView.setText("No Challenges Completed");
        }
        pointsTextView.setText("TOTAL: " + totalPoints + " PTS");

        listView.setAdapter(new CompletedAdapter(getActivity(), completedChallenges));
    }

    /**
     * One row per completed challenge: its title and the points it gave.
     */
    private class CompletedAdapter extends ArrayAdapter<ScavengerHuntChallenge> {

        private LayoutInflater mInflater;

        public CompletedAdapter(Context context, List<ScavengerHuntChallenge> challenges) {
            // Resource id 0 is passed because getView inflates its own row layout, so
            // ArrayAdapter's default row creation is never reached.
            super(context, 0, challenges);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only a fresh row is inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_row_challenge, parent, false);
            }

            ScavengerHuntChallenge challenge = getItem(position);

            TextView title = (TextView) convertView.findViewById(R.id.titleTextView);
            TextView points = (TextView) convertView.findViewById(R.id.pointsTextView);
            title.setText(challenge.getChallengeTitle());
            points.setText(String.valueOf(challenge.getPoints()));

            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance(getActivity()).trackScreenWithName("Scavenger Hunt Completed Screen");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaching the adapter drops the list's hold on the Realm results before the view is
        // released.
        listView.setAdapter(null);
        listView = null;
        parentView = null;
        parentActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with getDefaultInstance in onAttach; after this, completedChallenges can no longer
        // be read.
        realm.close();
    }
}
