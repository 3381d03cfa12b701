/*
 * Shows the stored beacon alerts from Realm in a list, newest first. Swiping left deletes one
 * alert, tapping one follows its URL, and the activity's shared button clears them all. A toggle
 * switches beacon alerts on or off through the "beaconAlerts" preference and LocationManager. The
 * Realm is opened in onAttach and closed in onDestroy, and the change listener is only registered
 * between onResume and onPause. onResume marks every stored alert as seen.
 */
package com.quarotor.events.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenu;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.adapter.AlertAdapter;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.BeaconAlertReceived;
import com.quarotor.events.model.LocationManager;
import com.quarotor.events.utility.OnSwipeTouchListener;
import com.quarotor.events.utility.Utility;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class AlertFragment extends Fragment {

    private View parentView;
    private ResideMenu resideMenu;
    MenuActivity parentActivity = null;

    private ListView listView;
    private ImageButton locationSharingButton;
    private RelativeLayout locationSharingView;
    private AlertAdapter mAdapter;
    ImageView delete;

    private SharedPreferences mPrefs;
    int position = 0;

    /**
     * Every query and write in this class uses this instance, so they must all fall between
     * onAttach and onDestroy.
     */
    private Realm realm;
    /**
     * This is the latest query result, sorted newest first. The swipe and tap handlers use list
     * positions as indexes into it, so it has to match what the adapter is showing.
     */
    RealmResults<BeaconAlertReceived> alerts;

    /**
     * Re-runs the query on each Realm change notification, so the list follows deletions and
     * clears made anywhere through this Realm while the fragment is resumed.
     */
    private RealmChangeListener realmListener = new RealmChangeListener() {
        @Override
        public void onChange() {
            loadData();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Opened here rather than in onCreateView so it survives view recreation; it is paired
        // with realm.close() in onDestroy.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        parentView = inflater.inflate(R.layout.alert, container, false);
        // The "beaconAlerts" key in this preferences file is what the Bluetooth check, the label
        // and the toggle all read.
        mPrefs = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);

        setUpViews();

        return parentView;
    }


    private void loadData() {
        // Passing false sorts "date" in descending order, so index 0 is the newest alert.
        alerts = realm.where(BeaconAlertReceived.class)
                .findAllSorted("date", false);

        // mAdapter is null before setUpViews creates it and again after onDestroyView. In those
        // cases only the alerts field is refreshed.
        if (mAdapter != null) {
            mAdapter.setData(alerts, realm);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setUpViews() {
        // The host activity must be a MenuActivity; any other host makes this cast throw.
        parentActivity = (MenuActivity) getActivity();
        parentActivity.changeTitle("Alerts");

        listView = (ListView) parentView.findViewById(R.id.listView);

        mAdapter = new AlertAdapter(getActivity().getApplicationContext());

        listView.setAdapter(mAdapter);

        // This runs after setAdapter so that the first query reaches the adapter.
        loadData();

        listView.setOnTouchListener(new OnSwipeTouchListener(getActivity(), listView) {
            public void onSwipeRight(int pos) {
            }

            // pos is used directly as an index into the same sorted alerts the list displays.
            public void onSwipeLeft(int pos) {
                if(alerts.size() > 0) {
                    BeaconAlertReceived alert = alerts.get(pos);

                    // removeFromRealm needs an open write transaction. loadData runs before the
                    // commit, and because queries inside a write transaction see its own changes,
                    // the reloaded list already leaves out the removed alert.
                    realm.beginTransaction();

                    alert.removeFromRealm();

                    loadData();

                    realm.commitTransaction();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // alerts is null only if loadData has never run. An empty result means there is no
                // row to index.
                if (alerts != null && alerts.size() > 0) {
                    BeaconAlertReceived alert = alerts.get(position);

                    Utility.deepLink(alert.getUrl(), null, parentActivity, realm);
                }
            }
        });

        // This runs before the locationSharingButton field is assigned below, which is why
        // updateLocationSharingView looks the button up itself.
        updateLocationSharingView();

        locationSharingButton = (ImageButton) parentView.findViewById(R.id.locationSharingButton);
        locationSharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locationSharingChanged();
            }
        });

        locationSharingView = (RelativeLayout) parentView.findViewById(R.id.locationSharingView);

        ((MenuActivity) getActivity()).button.setText("Clear");
        ((MenuActivity) getActivity()).button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAlerts();
            }
        });


        // getDefaultAdapter returns null on devices without Bluetooth. The warning appears only
        // when beacon alerts are enabled in preferences but Bluetooth is off.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() && mPrefs.getBoolean("beaconAlerts", false)) {
            showBluetoothAlert();
        }
    }

    private void showBluetoothAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(
                getActivity()).create();

        alertDialog.setTitle("Location Alerts");
        alertDialog.setMessage(getActivity().getString(R.string.bluetooth_disabled));

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Rebuilds the button state and label from the stored preference, not from the button. When
     * alerts are enabled the label shows the location_alerts_off string, and when disabled the
     * location_alerts_on string. The typeface is loaded from assets on every call.
     */
    private void updateLocationSharingView() {
        boolean locationState = false;
        if (mPrefs.getBoolean("beaconAlerts", false))
            locationState = true;

        // parentView is null after onDestroyView, so a call at that point changes nothing.
        if(parentView != null) {
            locationSharingButton = (ImageButton) parentView.findViewById(R.id.locationSharingButton);
            TextView locationSharingLabel = (TextView) parentView.findViewById(R.id.locationSharingLabel);

            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Medium.otf");

            locationSharingLabel.setTypeface(tf);

            locationSharingButton.setSelected(locationState);
            if (locationState)
                locationSharingLabel.setText(getResources().getString(R.string.location_alerts_off));
            else
                locationSharingLabel.setText(getResources().getString(R.string.location_alerts_on));
        }
    }

    /**
     * Chooses the branch from the button's current selected state. It stores the new value, starts
     * or stops beacon monitoring, and logs an analytics event. It then re-syncs the view from the
     * stored preference.
     */
    private void locationSharingChanged() {
        if (locationSharingButton.isSelected()) {
            locationSharingButton.setSelected(false);

            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putBoolean("beaconAlerts", false);
            // commit writes synchronously, so the preference already holds the new value when
            // updateLocationSharingView reads it at the end.
            ed.commit();

            LocationManager.getInstance(getActivity()).turnOffBeaconMonitoring();
            Analytics.getInstance(getActivity()).trackEventWithCategory("alerts_location_button", "alerts_location_off", "Alerts Location on/off button");
        } else {
            locationSharingButton.setSelected(true);

            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putBoolean("beaconAlerts", true);
            ed.commit();

            LocationManager.getInstance(getActivity()).downloadBeaconDataAndTurnOn();
            Analytics.getInstance(getActivity()).trackEventWithCategory("alerts_location_button", "alerts_location_on", "Alerts Location on/off button");

            // Bluetooth is only checked when turning alerts on, because beacon monitoring depends
            // on it.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                showBluetoothAlert();
            }
        }

        updateLocationSharingView();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MenuActivity) getActivity()).button.setVisibility(View.VISIBLE);

        // The fragment is now visible, so all stored alerts are marked seen in one write
        // transaction.
        RealmResults<BeaconAlertReceived> allAlerts = realm.where(BeaconAlertReceived.class)
                .findAll();

        realm.beginTransaction();

        for (int i = 0; i < allAlerts.size(); i++) {
            BeaconAlertReceived alert = allAlerts.get(i);
            alert.setSeen(true);
        }

        realm.commitTransaction();

        Analytics.getInstance(getActivity()).trackScreenWithName("Alerts Screen");
        // Registered last, after the seen flags are committed, and removed again in onPause.
        realm.addChangeListener(realmListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        ((MenuActivity) getActivity()).button.setVisibility(View.GONE);

        realm.removeChangeListener(realmListener);
    }

    /**
     * clear() deletes every matching alert and must run inside the transaction. The local alerts
     * variable hides the field, and loadData then points the field at the new, empty result.
     */
    private void clearAlerts() {
        realm.beginTransaction();

        RealmResults<BeaconAlertReceived> alerts = realm.where(BeaconAlertReceived.class)
                .findAll();
        alerts.clear();

        loadData();

        realm.commitTransaction();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // listView is an AdapterView, so only its children's background callbacks are released and
        // its children are not removed. The adapter is detached separately below.
        unbindDrawables(listView);

        listView.setAdapter(null);
        listView.setOnItemClickListener(null);

        parentView = null;
        parentActivity = null;

        listView = null;
        mAdapter = null;

        System.gc();
    }

    /**
     * Walks the view tree depth-first and clears each background drawable's callback. It removes
     * children only from groups that are not AdapterViews, because AdapterView does not support
     * removeAllViews.
     */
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

        // Closes the instance opened in onAttach. No Realm access can follow this.
        realm.close();
    }
}
