/*
 * Shows the home list of Discovery rows read from Realm, led by a randomly chosen sponsor row when
 * one exists, and a panel counting down to a start date kept in shared preferences. onAttach opens
 * a Realm that stays open until onDestroy. onResume starts the downloads, registers a Realm change
 * listener that reruns loadData, and starts a one-second countdown tick; onPause removes both.
 * When a sponsor is present it takes list row 0, so item clicks shift positions by one. On first
 * use, when the host activity uses beacons, it asks once whether to turn on location alerts and
 * stores the answer.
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
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.special.ResideMenu.ResideMenu;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.adapter.HomeAdapter;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.Discovery;
import com.quarotor.events.model.LocationManager;
import com.quarotor.events.model.Sponsorship;
import com.quarotor.events.model.WebService;
import com.quarotor.events.utility.AutoResizeTextView;
import com.quarotor.events.utility.Utility;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class HomeFragment extends Fragment {

    /**
     * Delay between countdown ticks; the runnable reposts itself with this delay, so the text is
     * rewritten about once a second.
     */
    private static final int	REFRESH_INTERVAL_MS = 1000;

    private View						parentView;
    private RelativeLayout  mainView;
    private ResideMenu      resideMenu;
    private SharedPreferences mPrefs;

    /**
     * Result of the last loadData; the click listener indexes into it, so clicks always map onto
     * the rows the adapter last received.
     */
    RealmResults<Discovery> discoveries;
    /**
     * Sponsor picked by the last loadData, or null; when non-null it occupies list row 0.
     */
    Sponsorship sponsorship;

    private SwipeRefreshLayout  mSwipeRefreshLayout;

    private ListView        listView;
    private HomeAdapter     mAdapter;
    private ProgressBar     progressBar;

    private Realm           realm;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment; the
     * countdown runnable is posted through it.
     */
    private Handler handler = new Handler();
    private AutoResizeTextView countDownTextView;
    /**
     * Replaced by the parsed stored date before any tick is posted; updateTime compares the
     * current time against it.
     */
    private Date startDate = new Date();

    private ViewGroup hiddenPanel;

    MenuActivity parentActivity = null;

    private RelativeLayout houndifyView, houndifyBackgroundView;
    private ImageButton houndifyButton;
    private TextView houndifyTextView;

    /**
     * Kept so a second dialog is not stacked on one already showing, and so the button handlers
     * can dismiss it.
     */
    private AlertDialog beaconMonitoringAlert = null;


    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // This Realm serves loadData, the change listener and the deep links, and it outlives view
        // recreation until onDestroy closes it.
        realm = Realm.getDefaultInstance();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        parentView = inflater.inflate(R.layout.home, container, false);

        // Holds the keys beaconAlerts, countdownStartDate and discoveryDownloadTime;
        // JoinScavengerHuntFragment opens the same file name.
        mPrefs = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);

        setUpViews();

		return parentView;

	}

    /**
     * Registered in onResume and removed in onPause, so any change to this Realm while the screen
     * is resumed rebuilds the list.
     */
    private RealmChangeListener realmListener = new RealmChangeListener() {
        @Override
        public void onChange() {
            loadData();
        }
    };

    /**
     * Each call requeries every Discovery and picks a sponsor afresh, so each Realm change can
     * swap the sponsor and sends another impression and analytics event. The null checks matter
     * because the adapter is cleared in onDestroyView. The progress bar hides only once at least
     * one discovery exists, so on an empty result it keeps spinning.
     */
    private void loadData() {
        discoveries = realm.where(Discovery.class).findAll();

        sponsorship = Utility.chooseRandomSponsorForLocation("discovery", realm);

        if(sponsorship != null) {
            // An empty impression string means there is nothing to report; the equals call needs a
            // non-null value.
            if(!sponsorship.getImpression().equals("")) {
                WebService.getInstance(getActivity()).sponsorshipImpression(sponsorship.getImpression());
            }

            Analytics.getInstance(getActivity()).trackEventWithCategory("sponsor_views", "home_graphic_view", sponsorship.getName());
        }

        if(mSwipeRefreshLayout != null) {
            // The refresh listener only starts a download, so the pull-to-refresh spinner is
            // stopped here on the next reload.
            mSwipeRefreshLayout.setRefreshing(false);
        }

        if(discoveries.size() > 0 && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if(mAdapter != null) {
            mAdapter.setData(discoveries, sponsorship);
            mAdapter.notifyDataSetChanged();
        }
    }

	/**
	 * The cast requires the host to be a MenuActivity. The adapter is attached before loadData so
	 * that the first query reaches it.
	 */
	private void setUpViews() {

        parentActivity = ((MenuActivity) getActivity());

        parentActivity.changeTitle("Home");

        //get real layout
        mainView = (RelativeLayout) parentView.findViewById(R.id.main_screen);
        hiddenPanel = (ViewGroup)parentView.findViewById(R.id.hidden_panel);
        countDownTextView = (AutoResizeTextView)parentView.findViewById(R.id.countDownTextView);
        Typeface tf = Typeface.createFromAsset(parentActivity.getAssets(), "fonts/Tungsten_Semibold.otf");
        countDownTextView.setTypeface(tf);
        countDownTextView.setTextSize(22);


        mSwipeRefreshLayout = (SwipeRefreshLayout) parentView.findViewById(R.id.activity_main_swipe_refresh_layout);
        // A pull always downloads: it ignores the six-hour throttle in
        // downloadAndImportWebServiceData and does not update discoveryDownloadTime.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                WebService.getInstance(getActivity()).downloadAndImportDiscoveryData();
            }
        });

        progressBar = (ProgressBar)parentView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        listView = (ListView)parentView.findViewById(R.id.listView);
        mAdapter = new HomeAdapter(getActivity().getApplicationContext());
        listView.setAdapter(mAdapter);

        // Fills the list with stored rows right away; the change listener that keeps it current is
        // only registered in onResume.
        loadData();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example with a sponsor: position 0 opens the sponsor, and position 3 maps to
                // discoveries index 2. Without a sponsor, position 3 maps to index 3. The
                // analytics label is always position + 1, so position 3 reports promo_clicked_4
                // either way.
                if (discoveries != null && discoveries.size() > 0) {
                    if (position == 0 && sponsorship != null) {
                        // deep link (sponsorship)
                        if (!sponsorship.getClickThru().equals("")) {
                            // An empty click-through string makes a tap on the sponsor row do
                            // nothing.
                            Utility.deepLink(sponsorship.getClickThru(), sponsorship.getName(), parentActivity, realm);
                        }
                    } else {
                        int index = position;
                        if (sponsorship != null) {
                            index = position - 1;
                        }

                        // deep link
                        Discovery discovery = discoveries.get(index);
                        if (discovery != null) {
                            Utility.deepLink(discovery.getUrl(), discovery.getTitle(), parentActivity, realm);
                            Analytics.getInstance(getActivity()).trackEventWithCategory("discover_viewed", "promo_clicked_" + (position + 1), discovery.getTitle());
                        }
                    }
                }
            }
        });

        // Either dialog button stores beaconAlerts, so after an answer the prompt is not shown
        // again. Closing the dialog any other way stores nothing, and it reappears the next time
        // the views are set up.
        if(!mPrefs.contains("beaconAlerts") && parentActivity.usesBeacons){
            //the user has not answered the location alerts prompt yet
            showBeaconMonitoringAlert();
        }
    }

    private void showBeaconMonitoringAlert(){

        // A new dialog is built only when none exists or the previous one is no longer showing.
        if(beaconMonitoringAlert == null || beaconMonitoringAlert.isShowing() == false) {
            beaconMonitoringAlert = new AlertDialog.Builder(getActivity())
                    .setTitle("Location Alerts")
                    .setMessage(getActivity().getString(R.string.location_alerts))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor ed = mPrefs.edit();
                            // A stored true also starts the beacon data download and monitoring
                            // right away.
                            ed.putBoolean("beaconAlerts", true);
                            ed.commit();

                            LocationManager.getInstance(getActivity()).downloadBeaconDataAndTurnOn();

                            beaconMonitoringAlert.dismiss();
                        }
                    })
                    .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor ed = mPrefs.edit();
                            // False is still stored, because the check in setUpViews tests only
                            // whether the key exists, not its value.
                            ed.putBoolean("beaconAlerts", false);
                            ed.commit();

                            beaconMonitoringAlert.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }


    }

	@Override
	public void onResume() {
		super.onResume();

        Analytics.getInstance(getActivity()).trackScreenWithName("Home Screen");

        // Order: the discovery download is throttled, while the force-update and countdown-date
        // requests run on every resume. The countdown then starts from whatever date is already
        // stored.
        downloadAndImportWebServiceData();
        downloadForceUpdate();
        downloadCountdownStartDate();

        realm.addChangeListener(realmListener);

        setupCountDownClockAndStart();
	}

    /**
     * Parses the stored date as GMT with the pattern yyyy-M-dd HH:mm:ss, where the month may be
     * one or two digits. Ticking starts and the panel slides up only when that date is still in
     * the future. A string that does not parse is only printed, and the countdown stays off.
     */
    private void setupCountDownClockAndStart(){

        if(mPrefs.contains("countdownStartDate")) {
            String startDateStr = mPrefs.getString("countdownStartDate", null);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                startDate = sdf.parse(startDateStr);
                System.out.println(startDate);

                Date now = new Date();

                if (now.before(startDate)) {
                    updateTime();

                    handler.postDelayed(runnable, REFRESH_INTERVAL_MS);

                    Animation bottomUp = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
                    hiddenPanel.startAnimation(bottomUp);
                    hiddenPanel.setVisibility(View.VISIBLE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Example with 93,784,000 ms left, which is 93,784 s. Days is floor(93784 / 86400) = 1.
     * hoursLeft, the seconds left after whole days, is 93784 - 86400 = 7384. Hours is floor(7384 /
     * 3600) = 2. minutesLeft is 7384 - 7200 = 184, so minutes is 3. Seconds is 93784 % 60 = 4. The
     * text reads 01 DAYS . 02 HRS . 03 MIN . 04 SEC.
     */
    private void updateTime() {
        Date now = new Date();

        if(now.before(startDate)) {
            long diffInMs = startDate.getTime() - now.getTime();
            float diffInSec = (float)(diffInMs / 1000.0);

            Double days = Math.floor(diffInSec / 24 / 60 / 60);
            Double hoursLeft = Math.floor(diffInSec - (days * 86400));
            Double hours = Math.floor(hoursLeft / 3600);
            Double minutesLeft = Math.floor(hoursLeft - (hours * 3600));
            Double minutes = Math.floor(minutesLeft / 60);
            Float remainingSeconds = diffInSec % 60;

            // Building the highlight colour needs getResources, which works only while the
            // fragment is attached.
            if(isAdded()) {
                countDownTextView.setText(Html.fromHtml("<font color='"+ getResources().getColor(R.color.highlight_color2) + "'>STARTS IN:&nbsp;</font>" + "   " + String.format("%02d", days.intValue()) + " DAYS <font color='#aaaaaa'>.</font> " + String.format("%02d", hours.intValue()) + " HRS <font color='#aaaaaa'>.</font>  " + String.format("%02d", minutes.intValue())+ " MIN <font color='#aaaaaa'>.</font> " + String.format("%02d", remainingSeconds.intValue()) + " SEC"));
            }

        }else{
            // Once the start time has passed, each later tick rewrites this welcome text until
            // onPause stops the runnable.
            countDownTextView.setText("Welcome to " + getString(R.string.app_name));
        }
    }

    @Override
	public void onPause() {
		super.onPause();
        // Stops list reloads on Realm changes while the screen is not in the foreground.
        realm.removeChangeListener(realmListener);

        if(handler != null && runnable != null) {
            handler.removeMessages(0);
            // Stops the countdown; the next onResume starts it again from the stored date.
            handler.removeCallbacks(runnable);
        }
	}

    /**
     * Reposts itself after every tick; only removeCallbacks in onPause or onDestroyView stops it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            updateTime();

            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        // Runs before the fields are cleared. Because the list is an AdapterView, its children are
        // unbound but not removed.
        unbindDrawables(listView);
        listView.setAdapter(null);
        listView.setOnItemClickListener(null);
        mSwipeRefreshLayout.setOnRefreshListener(null);
        parentView = null;
        parentActivity = null;
        listView = null;
        mAdapter = null;

        if(handler != null && runnable != null) {
            handler.removeMessages(0);
            handler.removeCallbacks(runnable);
        }

        System.gc();
	}

    /**
     * Walks the view tree depth-first and detaches each background drawable's callback. Child
     * views are removed from every ViewGroup except AdapterViews, because AdapterView throws
     * UnsupportedOperationException on removeAllViews.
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
                if(!(view instanceof AdapterView)) {
                    ((ViewGroup) view).removeAllViews();
                }
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Closes the Realm opened in onAttach.
        realm.close();
    }

    private void downloadForceUpdate(){
        WebService.getInstance(getActivity()).downloadForceUpdate();
    }

    /**
     * Reads every Parse Setting object and stores the value of the one named countdownStartDate,
     * overwriting any earlier date. A failed query stores nothing.
     */
    private void downloadCountdownStartDate() {
        ParseQuery<ParseObject> settingsQuery = ParseQuery.getQuery("Setting");
        settingsQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> settingsObjects, com.parse.ParseException e) {
                if (e == null) {
                    for (ParseObject anObject : settingsObjects) {
                        if (anObject.get("settingName") != null && anObject.get("settingValue") != null && anObject.get("settingName").equals("countdownStartDate")) {
                            // Records whether a date existed before the write below, because after
                            // the write contains would always be true.
                            boolean countdownViewLoaded = false;
                            if(mPrefs != null) {
                                if (mPrefs.contains("countdownStartDate")) {
                                    countdownViewLoaded = true;
                                }

                                final String settingValue = anObject.getString("settingValue");

                                SharedPreferences.Editor ed = mPrefs.edit();
                                ed.putString("countdownStartDate", settingValue);
                                ed.commit();


                                // If a date was already stored, onResume has already started the
                                // countdown from it. The clock is set up here only for a
                                // first-ever date, and only on a resumed screen; otherwise the
                                // next onResume starts it from the stored date.
                                if (countdownViewLoaded == false && isResumed()) {
                                    setupCountDownClockAndStart();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The interval is counted in whole hours, truncated. After 5 h 59 min timeDiff is 5 and
     * nothing downloads; at 6 h it is 6 and a download starts. The time is stored before the
     * download starts, so the six-hour wait also applies after a download that fails.
     */
    private void downloadAndImportWebServiceData(){
        if(mPrefs.contains("discoveryDownloadTime")){
            Date lastDownloadedDate = new Date(mPrefs.getLong("discoveryDownloadTime", 0));
            Date currentDate = new Date(System.currentTimeMillis());

            long timeDiff = (currentDate.getTime() - lastDownloadedDate.getTime()) / 1000 / 60 / 60;

            if(timeDiff >= 6) {
                //it has been long enough to download again so go ahead
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putLong("discoveryDownloadTime", currentDate.getTime());
                editor.commit();

                WebService.getInstance(getActivity()).downloadAndImportDiscoveryData();
            }

        }else{
            //no download recorded yet, so record the time and download now
            Date currentDate = new Date(System.currentTimeMillis());

            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putLong("discoveryDownloadTime", currentDate.getTime());
            editor.commit();

            WebService.getInstance(getActivity()).downloadAndImportDiscoveryData();
        }
    }
}
