package com.quarotor.events.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.special.ResideMenu.ResideMenu;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.adapter.FestivalInfoAdapter;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.FestivalInfoMenu;
import com.quarotor.events.utility.Utility;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FestivalInfoFragment extends Fragment {

    // class variables
    private View parentView;
    private ResideMenu resideMenu;
    private ListView listView;
    private FestivalInfoAdapter mAdapter;
    /**
     * Opened in onAttach, closed in onDestroy; used by loadMenuJSON and passed to Utility.deepLink
     * on item clicks.
     */
    private Realm realm;
    /**
     * The array shown in the list. It stays null when neither the arguments nor Realm give a
     * parsable array, and item clicks are then ignored.
     */
    private JSONArray menuJSON;
    MenuActivity parentActivity = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        realm = Realm.getDefaultInstance();
    }

    private RealmChangeListener realmListener = new RealmChangeListener() {
        @Override
        public void onChange() {
            loadData();
        }
    };

    public FestivalInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        parentView = inflater.inflate(R.layout.festival_info, container, false);
        setUpViews();

        return parentView;
    }

    // load data for List View
    private void loadData() {
        // pass array to adapter
        if (mAdapter != null) {
            // mAdapter is null before setUpViews and after onDestroyView, so listener calls
            // outside that window do nothing. The same menuJSON is set again; it is not re-read
            // from Realm here.
            mAdapter.setData(menuJSON);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setUpViews() {

        parentActivity = (MenuActivity)getActivity();

        String title = "";

        // Arguments take precedence: a "menuJSON" string in them means this is a submenu pushed by
        // an item click, so Realm is not consulted.
        Bundle args = getArguments();
        if (args != null) {
            String menuJSONString = args.getString("menuJSON", null);
            title = args.getString("title", null);

            if (menuJSONString != null) {
                try {
                    // If the string does not parse, menuJSON stays null and there is no fallback
                    // to Realm.
                    menuJSON = new JSONArray(menuJSONString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                loadMenuJSON();
            }
        } else {
            loadMenuJSON();
        }

        // The title is null when the arguments omit it, and "" when there are no arguments. Both
        // cases show "Festival Info".
        if (title == null || title.equals("")) {
            parentActivity.changeTitle("Festival Info");
        } else {
            parentActivity.changeTitle(title);
        }

        listView = (ListView) parentView.findViewById(R.id.listView);

        // pass context and data to the custom adapter
        mAdapter = new FestivalInfoAdapter(getActivity().getApplicationContext());

        // pass array to adapter
        listView.setAdapter(mAdapter);
        // Fills the adapter once here; later fills come from the Realm change listener.
        loadData();

        // open a sub menu for items with "nav", otherwise follow the item's link
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Position is used as an index into menuJSON, so list rows must follow the array's
                // order.
                if (menuJSON != null && menuJSON.length() > 0) {
                    JSONObject item;
                    try {
                        item = menuJSON.getJSONObject(position);
                        String title = "";
                        String href = "";

                        // getString throws JSONException when the key is missing, so an item
                        // without "title" or "href" reaches the outer catch and the click does
                        // nothing.
                        if (item.getString("title") != null) {
                            title = item.getString("title");
                        }

                        if (item.getString("href") != null) {
                            href = item.getString("href");
                        }

                        try {
                            // A missing or non-array "nav" throws JSONException, and the inner
                            // catch below follows the href instead.
                            if (item.getJSONArray("nav") != null) {
                                JSONArray nav = item.getJSONArray("nav");

                                FestivalInfoFragment festivalInfoFragment = new FestivalInfoFragment();
                                Bundle args = new Bundle();
                                // The submenu travels as a string in the arguments and is parsed
                                // again in the new fragment's setUpViews.
                                args.putString("menuJSON", nav.toString());
                                args.putString("title", title);
                                festivalInfoFragment.setArguments(args);
                                parentActivity.changeFragment(festivalInfoFragment);
                            } else {
                                // This app-specific href opens the email chooser instead of going
                                // through deepLink.
                                if (href.equals("app://ask-question")) {
                                    askQuestion();
                                } else {
                                    Utility.deepLink(href, title, parentActivity, realm);
                                }
                            }
                        } catch (JSONException e) {
                            // no "nav" array: follow the link instead
                            if (href.equals("app://ask-question")) {
                                askQuestion();
                            } else {
                                Utility.deepLink(href, title, parentActivity, realm);
                            }
                        }
                    } catch (JSONException e) {

                    }
                }
            }
        });
    }

    private void askQuestion() {
        // An ACTION_SEND intent with type "message/rfc822" in a chooser offers email apps. The
        // recipient is R.string.email and the subject is prefixed with the app name.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ": Ask Question");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});
        email.setType("message/rfc822");
        startActivity(Intent.createChooser(email, "Ask Question"));
    }

    private void loadMenuJSON() {
        // Only the first FestivalInfoMenu row is read; with no rows, menuJSON stays unchanged.
        if (realm.where(FestivalInfoMenu.class).findAll().size() > 0) {
            FestivalInfoMenu festivalInfoMenu = realm.where(FestivalInfoMenu.class).findFirst();
            String menuString = festivalInfoMenu.getJsonData();

            JSONObject menuObject = null;
            try {
                menuObject = new JSONObject(menuString);
                // getJSONArray throws when "festivalInfo" is missing; the catch then leaves
                // menuJSON unchanged.
                if (menuObject.getJSONArray("festivalInfo") != null) {
                    menuJSON = menuObject.getJSONArray("festivalInfo");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance(getActivity()).trackScreenWithName("Festival Info Screen");
        // start listening for changes
        realm.addChangeListener(realmListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop listening for changes
        realm.removeChangeListener(realmListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // listView is an AdapterView, so only background callbacks are cleared here; its rows are
        // not removed.
        unbindDrawables(listView);
        listView.setAdapter(null);
        listView.setOnItemClickListener(null);
        parentView = null;
        parentActivity = null;
        listView = null;
        mAdapter = null;
        System.gc();
    }

    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }

            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }

                if (!(view instanceof AdapterView)) {
                    ((ViewGroup) view).removeAllViews();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the instance opened in onAttach.
        realm.close();
    }
}
