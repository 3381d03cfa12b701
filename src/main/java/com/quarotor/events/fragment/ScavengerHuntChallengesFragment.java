/*
 * Lists the open, visible scavenger hunt challenges from the local Realm store and lets the user
 * open an active one. A web download imports challenges into Realm, and its completion callback
 * reloads the list on the UI thread. onResume reloads from Realm, and pull-to-refresh starts the
 * download again. The shared downloadedData flag lets loadData send the user to the completed
 * screen only once a download has reported back. FAQs are fetched from Parse into faqsArray and
 * shown in a full-screen dialog when the static handler gets message 1. The Realm is opened in
 * onAttach and closed in onDestroy.
 */
package com.quarotor.events.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.special.ResideMenu.ResideMenu;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.adapter.FriendFinderFAQAdapter;
import com.quarotor.events.adapter.ScavengerHuntChallengesAdapter;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.OnScavengerHuntChallengesDownloadCompleteListener;
import com.quarotor.events.model.ScavengerHuntChallenge;
import com.quarotor.events.model.WebService;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScavengerHuntChallengesFragment extends Fragment {

    /**
     * Static, so other code can post message 1 to open the FAQ dialog. It is replaced each time a
     * view is created, so it always targets the newest instance.
     */
    public static Handler handler;

    MenuActivity parentActivity = null;

    private ResideMenu resideMenu;
    private View parentView;
    private ListView listView;
    private ProgressBar progressBar;

    private ScavengerHuntChallengesAdapter mAdapter;

    private Realm realm;

    private RealmResults<ScavengerHuntChallenge> challengeData;

    /**
     * Number of visible challenges, completed or not. loadData compares it with the open list to
     * tell "all done" apart from "none published".
     */
    private int challengesCount;

    /**
     * Cleared when a download starts and set when it finishes. The completed-screen jump in
     * loadData waits for this flag.
     */
    private boolean downloadedData = false;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Each entry is a map holding one question-to-answer pair, kept in the order Parse returned
     * the rows.
     */
    private List<Map<String,String>> faqsArray = new ArrayList<Map<String,String>>(); //info from ParseRequest is rendered into this array

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Opened here and closed in onDestroy. loadData and the list rows read through it, so it
        // must stay open while the view exists.
        realm = Realm.getDefaultInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        parentView = inflater.inflate(R.layout.scavenger_hunt_challenges, container, false);

        setupViews();

        // Only what == 1 does anything; any other message code is ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        showFAQs();
                        break;
                }
            }
        };

        // The two downloads run independently, and neither waits on the other.
        downloadData();
        downloadFAQs();

        return parentView;
    }

    private void setupViews() {

        parentActivity = (MenuActivity) getActivity();
        parentActivity.changeTitle("Scavenger Hunt");

        listView = (ListView) parentView.findViewById(R.id.listView);

        mAdapter = new ScavengerHuntChallengesAdapter(getActivity().getApplicationContext());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Row i maps to challengeData index i - 1, so row 0 opens nothing; for example,
                // tapping row 3 opens challengeData.get(2). Invalid or inactive challenges are
                // ignored, and the action screen receives only the objectId.
                if(challengeData.size() > 0) {
                    if(i > 0) {
                        ScavengerHuntChallenge challenge = challengeData.get(i - 1);
                        if(challenge != null) {
                            if (challenge.isValid() && challenge.isActive()) {

                                ScavengerHuntActionFragment scavengerHuntActionFragment = new ScavengerHuntActionFragment();
                                Bundle args = new Bundle();
                                args.putString("objectId", challenge.getObjectId());
                                scavengerHuntActionFragment.setArguments(args);
                                parentActivity.changeFragment(scavengerHuntActionFragment);

                            }
                        }
                    }

                }

            }

        });

        progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);

        mSwipeRefreshLayout = (SwipeRefreshLayout) parentView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh only re-downloads; the refresh spinner is stopped in the download
                // callback.
                downloadData();
            }
        });

        // On a fresh view challengeData is still null here, so the progress bar shows until
        // onResume or the download callback finds rows.
        if(challengeData == null || challengeData.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updatePoints();

        loadData();

        // loadData has just reassigned challengeData, so this reads the current local result. If
        // the store is empty, the bar stays until the download callback hides it.
        if(challengeData.size() > 0) {
            progressBar.setVisibility(View.GONE);
        }

        ((MenuActivity) getActivity()).rightTV.setVisibility(View.VISIBLE);

        Analytics.getInstance(getActivity()).trackScreenWithName("Scavenger Hunt Challenges Screen");
    }

    private void updatePoints() {

        // Points are stored as a String in the "com.quarotor" preferences; a missing key shows "0 PTS".
        SharedPreferences prefs = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
        if (prefs.contains("scavengerHuntPoints")) {
            ((MenuActivity) getActivity()).rightTV.setText(prefs.getString("scavengerHuntPoints", null) + " PTS");
        } else {
            ((MenuActivity) getActivity()).rightTV.setText("0 PTS");
        }
    }

    private void downloadData() {

        // Reset so loadData cannot jump to the completed screen until this download reports back.
        downloadedData = false;

        WebService.getInstance(getActivity()).downloadAndImportScavengerHuntChallenges(new OnScavengerHuntChallengesDownloadCompleteListener() {
            @Override
            public void onScavengerHuntChallengesDownloadComplete() {
                downloadedData = true;

                // The callback may arrive after the fragment is detached; then getActivity() is
                // null and nothing is reloaded. View work is posted to the UI thread.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            loadData();
                            progressBar.setVisibility(View.GONE);

                            if(mSwipeRefreshLayout != null) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }

                        }
                    });
                }
            }
        });
    }

    private void downloadFAQs() {
        ParseQuery<ParseObject> faqQuery = ParseQuery.getQuery("ScavengerHuntFAQs");
        faqQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> faqObjects, ParseException e) {
                // On error the previous list is kept. On success it is rebuilt, skipping rows that
                // lack a question or an answer.
                if (e == null) {
                    faqsArray.clear();
                    for (ParseObject anObject : faqObjects) {
                        if(anObject.get("question") != null && anObject.get("answer") != null) {

                            String question = anObject.getString("question");
                            String answer = anObject.getString("answer");

                            // One map per FAQ, so repeated questions stay as separate entries.
                            Map<String,String> faqMap = new HashMap<String,String>();
                            faqMap.put(question,answer);

                            faqsArray.add(faqMap);
                        }
                    }
                }
            }
        });
    }

    private void loadData() {

        // Counts every visible challenge, including completed ones. For example, 5 visible with
        // all 5 completed gives a count of 5 and an empty open list, which triggers goToCompleted
        // below.
        challengesCount = realm.where(ScavengerHuntChallenge.class).equalTo("visible", true).findAll().size();

        challengeData = realm.where(ScavengerHuntChallenge.class).equalTo("completed", false).equalTo("visible", true).findAll();
        String[] sortFields = { "active", "date", "challengeTitle" };
        // The flags pair with the fields in order and read as ascending. Active is therefore
        // ordered descending, which puts active challenges first, followed by date and then title,
        // both ascending.
        challengeData.sort(sortFields, new boolean[] { false, true, true });

        // Jumps to the completed screen only when visible challenges exist, all are completed, a
        // download has finished and the view is there. With no visible challenges at all, the
        // empty list stays.
        if(challengeData != null && challengeData.size() == 0 && challengesCount > 0 && downloadedData && parentActivity != null) {

            goToCompleted();
        }

        // mAdapter is null only before setupViews. The adapter receives both the open list and the
        // visible total.
        if(mAdapter != null) {
            mAdapter.setData(challengeData, challengesCount);
            mAdapter.notifyDataSetChanged();
        }

    }

    private void goToCompleted() {

        ScavengerHuntCompletedFragment scavengerHuntCompletedFragment = new ScavengerHuntCompletedFragment();
        parentActivity.changeFragment(scavengerHuntCompletedFragment);
    }

    private void showFAQs() {
        // A full-screen, untitled dialog that reuses the friend finder FAQ layout and adapter,
        // retitled below.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_friend_finder_faqs, null, false);

        // Touching outside does not close it; the close button dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);

        //load the listview
        ListView lv = (ListView) dialog.findViewById(R.id.faqListView);
        TextView textView = (TextView) dialog.findViewById(R.id.textView);
        textView.setText("Contest FAQs");

        FriendFinderFAQAdapter adapter = new FriendFinderFAQAdapter(
                getActivity());
        lv.setAdapter(adapter);

        //Check to make sure the faqsArray isn't null
        if (faqsArray != null) {
            // Shows whatever faqsArray holds at this moment. If the Parse query has not returned
            // yet, the list is still empty.
            adapter.setData(faqsArray);
            adapter.notifyDataSetChanged();
        }

        //add the close button action listener
        ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Hides the points label that onResume made visible, so other screens do not show it.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((MenuActivity)getActivity()).rightTV.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A FAQ message still queued for this view would find it gone.
        handler.removeMessages(1);
        // Clearing parentActivity also stops a late download callback from jumping to the
        // completed screen, because loadData checks it for null.
        parentView = null;
        parentActivity = null;
        mSwipeRefreshLayout.setOnRefreshListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the Realm opened in onAttach; challengeData cannot be read after this.
        realm.close();
    }
}
