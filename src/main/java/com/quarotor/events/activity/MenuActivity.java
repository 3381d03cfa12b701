/*
 * Hosts every screen of the app in one fragment container behind a left-side ResideMenu, swapping
 * fragments when a menu item, a push deep link or a search result asks for one. Menu items carry
 * their title as a tag, and onClick matches that tag against the string resources to pick the
 * fragment, title and, for web pages, the webViewURL. The lifecycle drives background work:
 * onResume starts data downloads and, when enabled, beacon and location services, while onPause
 * saves the title and URL to preferences and arms a one-hour timer that shuts location off. A
 * Realm instance opened in onCreate serves the deep links and the unseen-alert count on the menu,
 * and is closed in onDestroy.
 */
package com.quarotor.events.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseFacebookUtils;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;
import com.quarotor.events.R;
import com.quarotor.events.adapter.FriendFinderFAQAdapter;
import com.quarotor.events.fragment.AlertFragment;
import com.quarotor.events.fragment.BandFragment;
import com.quarotor.events.fragment.CalendarFragment;
import com.quarotor.events.fragment.FestivalInfoFragment;
import com.quarotor.events.fragment.FriendFinderLoginFragment;
import com.quarotor.events.fragment.HomeFragment;
import com.quarotor.events.fragment.JoinScavengerHuntFragment;
import com.quarotor.events.fragment.LineupMyScheduleFragment;
import com.quarotor.events.fragment.MapFragment;
import com.quarotor.events.fragment.WebFragment;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.BeaconAlertReceived;
import com.quarotor.events.model.LocationManager;
import com.quarotor.events.model.WebService;
import com.quarotor.events.soniclights.SonicLights;
import com.quarotor.events.utility.Utility;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Public so that hosted fragments can reach the menu; built in setUpMenu, and every touch
     * event passes through it via dispatchTouchEvent.
     */
    public ResideMenu resideMenu;

    private ResideMenuItem itemHome;
    private ResideMenuItem itemNews;
    private ResideMenuItem itemTickets;
    private ResideMenuItem itemLineupMySchedule;

    private MenuActivity mContext;
    private LinearLayout navigationBar;

    /**
     * These title-bar widgets are public so fragments can use them; they are only looked up in
     * setUpMenu, so they are null before onCreate calls it.
     */
    public TextView rightTV;
    private TextView titleTV;

    public ProgressBar progressBar = null;
    public ImageButton imageButton = null;
    public Button button = null;

    private String[] menuItems;
    /**
     * URL of the page a WebFragment should show; onClick sets it just before creating each
     * WebFragment, onPause saves it and onCreate reads it back from preferences.
     */
    public String webViewURL;

    private SharedPreferences mPrefs;

    /**
     * False only until the first changeFragment call, which makes the first screen appear without
     * the fade animation.
     */
    private boolean firstFragmentLoaded = false;

    public static final int TWITTER_REQUEST_CODE = 5199;
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1888;
    public String cameraImageURL;
    public static final int CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE = 1889;

    private Realm realm;

	/**
	 * True between onPause and the next onResume.
	 */
	private boolean appInBackground = false;

	/**
	 * These defaults only hold until the end of onCreate, which overwrites both from boolean
	 * resources before onResume first reads usesBeacons.
	 */
	public boolean usesBeacons = true;
	public boolean usesHoundify = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        mContext = this;

        // The instance is kept for the activity's whole life and closed in onDestroy; the menu
        // listener and deep links query through it.
        realm = Realm.getDefaultInstance();

        // The menu array must be loaded before setUpMenu, which builds one menu item per entry.
        menuItems = getResources().getStringArray(R.array.menu);
        setUpMenu();

        // Restores the web URL and title saved by onPause, so a recreated activity shows the same
        // title text; changeTitle upper-cases it again, which leaves saved upper-case text
        // unchanged.
        mPrefs = getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
        webViewURL = mPrefs.getString("webViewURL", null);
        String titleText = mPrefs.getString("titleText", null);
        if (titleText != null) {
            changeTitle(titleText);
        }

        // On recreation the fragment manager restores the previous fragments itself, so the home
        // screen is only added on a fresh start.
        if (savedInstanceState == null)
            changeFragment(new HomeFragment());

        // A launch from a push notification carries its data as extras; the same check runs in
        // onNewIntent when the activity is already open.
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            handlePush(intent);
        }

        usesBeacons = getResources().getBoolean(R.bool.uses_beacons);
        usesHoundify = getResources().getBoolean(R.bool.uses_houndify);
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
		if (intent.getExtras() != null) {
            handlePush(intent);
        }
	}

    /**
     * Reads the push payload from the com.parse.Data extra as JSON and takes its url field;
     * deepLinkURL stays null when the extra is absent or fails to parse, and then nothing happens.
     */
    private void handlePush(Intent intent) {
        String deepLinkURL = null;

        JSONObject pushData;

        try {
            if (intent.getStringExtra("com.parse.Data") != null) {
                pushData = new JSONObject(intent.getStringExtra("com.parse.Data"));
                deepLinkURL = pushData.optString("url");
            }
        } catch (JSONException e) {
            Log.v("ParsePushReceiver", "Unexpected JSONException when receiving push data: ", e);
        }

        if (deepLinkURL != null) {
            System.out.println("*** DEEP LINKING: " + deepLinkURL);

            final String deepLinkCopyUrl = deepLinkURL;
            // Posting defers the deep link to a later pass of this thread's message loop, so it
            // runs after the current lifecycle call, such as onCreate adding the home fragment,
            // has finished.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Utility.deepLink(deepLinkCopyUrl, null, MenuActivity.this, realm);
                }
            });

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        System.out.println("MENU ACTIVITY ON PAUSE");

		appInBackground = true;

		// The hour-long timer is only armed when location sharing is on; onResume removes it
		// again, so GPS is only switched off after a full hour spent paused.
		if (usesBeacons) {
			if (mPrefs.getBoolean("locationSharing", false)) {
				gpsTimeoutHandler.postDelayed(runnable, gpsTimeoutInterval);
			}

			SonicLights.sharedSonicLights().stopListening();
		}

        // commit writes synchronously, so the URL and title are on disk before the activity can be
        // killed in the background.
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString("webViewURL", webViewURL);
        ed.putString("titleText", titleTV.getText().toString());
        ed.commit();
    }
    
    /**
     * Delay in milliseconds: 3600000 / 1000 / 60 = 60 minutes, matching the message the runnable
     * prints.
     */
    private int gpsTimeoutInterval = 3600000;
    private Handler gpsTimeoutHandler = new Handler();
    /**
     * Runs on the main thread through gpsTimeoutHandler and turns off GPS, beacon ranging and the
     * ranging timer together; onResume turns location back on if sharing is still enabled.
     */
    private Runnable runnable = new Runnable(){
    	  public void run() {
    	     System.out.println("TURNING OFF GPS AND BEACON RANGING AFTER 1 HOUR IN BACKGROUND");

    	     LocationManager.getInstance(MenuActivity.this).turnOffLocationManager();
    	     LocationManager.getInstance(MenuActivity.this).turnOffBeaconRanging();
    	     LocationManager.getInstance(MenuActivity.this).stopTimerForBeaconRanging();
    	   }
    	};
    
    @Override
	public void onResume() {
		super.onResume();
        appInBackground = false;

        // These downloads start on every resume, whatever the beacon settings.
        WebService.getInstance(this).downloadAndImportSponsorshipData();
        WebService.getInstance(this).downloadAndImportLineupDataIfNeeded();
        WebService.getInstance(this).downloadAndImportMapLandmarks();
        
        if (usesBeacons) {
            // Location sharing turns on both beacon data and GPS and cancels any pending shutdown
            // timer; beacon alerts alone only turn on beacon data, leaving GPS off.
            if (mPrefs.getBoolean("locationSharing", false)) {
                gpsTimeoutHandler.removeCallbacks(runnable);
                LocationManager.getInstance(this).downloadBeaconDataAndTurnOn();
                LocationManager.getInstance(this).turnOnLocationManager();
            } else if (mPrefs.getBoolean("beaconAlerts", false)) {
                LocationManager.getInstance(this).downloadBeaconDataAndTurnOn();
            }

            WebService.getInstance(this).downloadAndStartSonicLights();
        }
	}

    /**
     * Builds the side menu and looks up the title-bar views; it needs menuItems loaded and the
     * content view set, which onCreate does first.
     */
    private void setUpMenu() {

        // attach to current activity;
        resideMenu = new ResideMenu(this);
        resideMenu.setBackground(R.drawable.menu_background);
        resideMenu.attachToActivity(this);
        resideMenu.setMenuListener(menuListener);
        //valid scale factor is between 0.0f and 1.0f.
        resideMenu.setScaleValue(0.6f);

        navigationBar = (LinearLayout) findViewById(R.id.layout_top);
        titleTV = (TextView) findViewById(R.id.title);
        // Both title views share the font loaded from the assets folder; a missing font file makes
        // createFromAsset fail here during onCreate.
        rightTV = (TextView) findViewById(R.id.rightTitle);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Tungsten_Medium.otf");
        titleTV.setTypeface(tf);
        rightTV.setTypeface(tf);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        button = (Button) findViewById(R.id.button);
        imageButton = (ImageButton) findViewById(R.id.imageButton);

        // create menu items;
        for (int i = 0; i < menuItems.length; i++) {
            String menuTitle = menuItems[i];
            ResideMenuItem item = new ResideMenuItem(this, R.drawable.ic_launcher, menuTitle);

            item.setIcon(0);

            item.setTag(menuItems[i]);
            item.setOnClickListener(this);
            resideMenu.addMenuItem(item, ResideMenu.DIRECTION_LEFT);
        }

        // Only the left menu can be swiped open
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);

        // Two separate views in the layout both open the left menu.
        findViewById(R.id.title_bar_left_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
            }
        });

        findViewById(R.id.left_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
            }
        });

    }
    
    /**
     * Sends every touch through the menu first, so it can track swipes over the whole screen; the
     * menu's result is returned as the activity's.
     */
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    return resideMenu.dispatchTouchEvent(ev);
	}

    /**
     * Finds the entry whose text equals the tapped item's tag, then picks the screen by which menu
     * string that entry equals; an entry matching none of these strings only closes the menu. Web
     * entries set webViewURL before creating the WebFragment, and some entries also set the title,
     * while the others leave the title to the new fragment. If the menu array held the same title
     * twice, the matching branch would run once for each copy.
     */
    @Override
    public void onClick(View view) {
        for (int i = 0; i < menuItems.length; i++) {
            if (view.getTag().equals(menuItems[i]) && menuItems[i].equals(getString(R.string.menu_home))) {
                changeFragment(new HomeFragment());
                Analytics.getInstance(this).trackEventWithCategory("menu_opened", "menu_item_selected", menuItems[i]);
            } else if (view.getTag().equals(menuItems[i]) && menuItems[i].equals(getString(R.string.menu_schedulelineup))) {
                changeFragment(new LineupMyScheduleFragment());
                Analytics.getInstance(this).trackEventWithCategory("menu_opened", "menu_item_selected", menuItems[i]);
            } else if (view.getTag().equals(menuItems[i]) && menuItems[i].equals(getString(R.string.menu_friendfinder))) {
                changeFragment(new FriendFinderLoginFragment());	
                Analytics.getInstance(this).trackEventWithCategory("menu_opened", "menu_item_selected", menuItems[i]);
            } else if (view.getTag().equals(menuItems[i]) && menuItems[i].equals(getString(R.string.menu_news))) {
                changeTitle(menuItems[i]);
                webViewURL = getString(R.string.news_url);
                changeFragment(new WebFragment());
                Analytics.getInstance(this).trackEventWithCategory("menu_opened", "menu_item_selected", menuItems[i]);
            } else if (view.getTag().equals(menuItems[i]) && menuItems[i].equals(getString(R.string.menu_tickets))) {
                changeTitle(menuItems[i]);
                webViewURL = getString(R.string.tickets_url);
                changeFragment(new WebFragment());
                Analytics.getInstance(this).trackEventWithCategory("menu_opened", "menu_item_selected", menuItems[i]);
            } else if (view.getTag().equals(menuItems[i]) && menuItems[i].equals(getString(R.string.menu_calendar))) {
                changeTitle(menuItems[i]);
                changeFragment(new CalendarFragment());
                Analytics.getInstance(this).trackEventWithCategory("menu_opened", "menu_item_selected", menuItems[i]);
            } else if (view.getTag().equals(menuItems[i]) && menuItems[i].equals(getString(R.string.menu_scavengerhunt))) {
                changeTitle(menuItems[i]);
                changeFragment(new JoinScavengerHuntFragment());
                Analytics.getInstance(this).trackEventWithCategory("menu_opened", "menu_item_selected", menuItems[i]);
            } else if (view.getTag().equals(menuItems[i]) && menuItems[i].equals(getString(R.string.menu_alerts))) {
                changeFragment(new AlertFragment());
                Analytics.getInstance(this).trackEventWithCategory("menu_opened", "menu_item_selected", menuItems[i]);
            } else if (view.getTag().equals(menuItems[i]) && menuItems[i].equals(getString(R.string.menu_info))) {
                changeFragment(new FestivalInfoFragment());
                Analytics.getInstance(this).trackEventWithCategory("menu_opened", "menu_item_selected", menuItems[i]);
            } else if (view.getTag().equals(menuItems[i]) && menuItems[i].equals(getString(R.string.menu_map))) {
                changeFragment(new MapFragment());
                Analytics.getInstance(this).trackEventWithCategory("menu_opened", "menu_item_selected", menuItems[i]);
            } else if (view.getTag().equals(menuItems[i]) && menuItems[i].equals(getString(R.string.menu_rfid))) {
                changeTitle(menuItems[i]);
                webViewURL = getString(R.string.rfid_url);
                changeFragment(new WebFragment());
                Analytics.getInstance(this).trackEventWithCategory("menu_opened", "menu_item_selected", menuItems[i]);
            } else if (view.getTag().equals(menuItems[i]) && menuItems[i].equals(getString(R.string.menu_rsvp))) {
                changeTitle(menuItems[i]);
                webViewURL = getString(R.string.rsvp_url);
                changeFragment(new WebFragment());
                Analytics.getInstance(this).trackEventWithCategory("menu_opened", "menu_item_selected", menuItems[i]);
            } else if (view.getTag().equals(menuItems[i]) && menuItems[i].equals(getString(R.string.menu_playlist))) {
                changeTitle(menuItems[i]);
                webViewURL = getString(R.string.playlist_url);
                changeFragment(new WebFragment());
                Analytics.getInstance(this).trackEventWithCategory("menu_opened", "menu_item_selected", menuItems[i]);
            } else if (view.getTag().equals(menuItems[i]) && menuItems[i].equals(getString(R.string.menu_infoweb))) {
                changeTitle(menuItems[i]);
                webViewURL = getString(R.string.info_url);
                changeFragment(new WebFragment());
                Analytics.getInstance(this).trackEventWithCategory("menu_opened", "menu_item_selected", menuItems[i]);
            }
        }

        // The menu closes on every tap, even when no branch matched.
        resideMenu.closeMenu();
    }

    private void trackScreen() {
        Analytics.getInstance(this).trackScreenWithName("Menu Screen");
    }

    /**
     * Replaces whatever is in main_fragment and pushes the change onto the back stack, so every
     * call adds one back-stack entry, the first home screen included.
     */
    public void changeFragment(Fragment targetFragment) {
    	
    	// A finishing activity should not start new transactions, for example when a posted deep
    	// link or search result arrives late.
    	if (isFinishing()) {
            return;
        }
    	
        // Drops views the previous fragment registered with the menu's ignored list, so the new
        // fragment starts with an empty list.
        resideMenu.clearIgnoredViewList();

        if (firstFragmentLoaded) {
            // commitAllowingStateLoss lets the transaction go through even after the activity's
            // state was saved, such as from posted runnables; the cost is that this transaction
            // may be lost if the activity is recreated.
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.main_fragment, targetFragment, "fragment")
                    .addToBackStack(null).commitAllowingStateLoss();
        }
        else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_fragment, targetFragment, "fragment")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }

        firstFragmentLoaded = true;

    }

    /**
     * Request code 99 ties the search result back to the branch in onActivityResult that opens a
     * band page.
     */
    public void goToSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivityForResult(intent, 99);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        System.out.println(requestCode);
        System.out.println(resultCode);

        if (requestCode == 99) {
            // A missing searchToBand extra counts as true, so any result with data and a bandId
            // opens a band page; a null bandId does nothing.
            if (data != null && data.getBooleanExtra("searchToBand", true)) {
                final String bandId = data.getStringExtra("bandId");

                // The fragment change is posted to the main looper so it runs after
                // onActivityResult returns and the activity has resumed.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bandId != null) {
                            BandFragment bf = new BandFragment();
                            Bundle args = new Bundle();
                            args.putString("bandId", bandId);

                            // bandTitle is optional; BandFragment only gets it when the search
                            // screen supplied one.
                            String bandTitle = data.getStringExtra("bandTitle");
                            if (bandTitle != null) {
                                args.putString("bandTitle", bandTitle);
                            }

                            bf.setArguments(args);
                            changeFragment(bf);
                        }
                    }
                });
            }
        }
        else if (requestCode == 32665) {
            // Handle Facebook login result
            ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
        }
    }

    /**
     * Because each changeFragment adds an entry, a count below 2 means only the first screen is
     * left; finishing instead of popping avoids leaving the container empty. With Home then Map on
     * the stack, back pops to Home, and a second back closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() < 2) {
        	finish();
        } else {
        	getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Refreshes the Alerts item's title each time the menu opens and logs a screen view.
     */
    private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
        @Override
        public void openMenu() {
            List<ResideMenuItem> menuItems = resideMenu.getMenuItems(ResideMenu.DIRECTION_LEFT);

            for (ResideMenuItem item : menuItems) {
                // Only an item whose tag is exactly "Alerts" gets the count of unseen beacon
                // alerts appended; with 3 unseen rows its title becomes "Alerts(3)", and with none
                // it goes back to plain "Alerts".
                if (item.getTag().equals("Alerts")) {
                    RealmResults<BeaconAlertReceived> beaconAlerts = realm.where(BeaconAlertReceived.class).equalTo("seen", false).findAll();
                    String menuTitle = item.getTag().toString();
                    if (beaconAlerts.size() > 0) {
                        menuTitle += "(" + beaconAlerts.size() + ")";
                    }

                    item.setTitle(menuTitle);
                }
            }

            trackScreen();
        }

        @Override
        public void closeMenu() {
        }
    };

    public ResideMenu getResideMenu() {
        return resideMenu;
    }

    /**
     * Titles are always shown upper-case, so "News" appears as "NEWS".
     */
    public void changeTitle(String title) {
        titleTV.setText(title.toUpperCase());
    }

    /**
     * Fades the navigation bar out over 250 ms and only then sets it to GONE, so the content below
     * takes its space once the fade is done.
     */
    public void startFullScreen() {
        if (navigationBar != null) {
            navigationBar.animate().alpha(0.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    navigationBar.setVisibility(View.GONE);
                }
            });
        }
    }

    public void endFullScreen() {
        if (navigationBar != null) {
            // The bar has to be visible before it fades in, or the alpha change would not be seen.
            navigationBar.setVisibility(View.VISIBLE);
            // Passing a do-nothing listener replaces the one set by startFullScreen on this
            // animator, so ending this fade-in does not hide the bar.
            navigationBar.animate().alpha(1.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
        }
    }

    /**
     * Shows a full-screen dialog listing fixed question and answer pairs; only the close button
     * dismisses it, since touches outside are ignored.
     */
    public void showFriendFinderFAQs() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_friend_finder_faqs, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);

        ListView lv = (ListView) dialog.findViewById(R.id.faqListView);
        TextView tv = (TextView) dialog.findViewById(R.id.textView);
        tv.setText("Find My Friends FAQs");

        // The adapter is attached while still empty, then filled once the list is built, and
        // notifyDataSetChanged redraws the rows.
        FriendFinderFAQAdapter adapter = new FriendFinderFAQAdapter(this);
        lv.setAdapter(adapter);

        List<Map<String, String>> faqsArray = new ArrayList<Map<String, String>>();

        // Each map holds a single question mapped to its answer, and the list order is the order
        // the questions are shown.
        Map<String, String> faqMap1 = new HashMap<String, String>();
        faqMap1.put("How do I add friends?", "Once you sign into Facebook any friend that is also already using the app will be displayed in your friend list below the map.  If you wish to add more friends simply scroll to the bottom of your list of friends and press the \"Invite More Friends\" button.  A panel will open showing all of your friends on Facebook.  Search for the friends you want to add and click the \"Send\" button to invite them to download and install the app.");
        faqsArray.add(faqMap1);

        Map<String, String> faqMap2 = new HashMap<String, String>();
        faqMap2.put("What does \"Allow\" mean next to my friend's name?", "In order to share your location and enable messaging from within the app you must first give permission to your friend by pressing the \"Allow\" button.  Note that your friend will also have to press the allow button next to your name before you can both share locations and messages.");
        faqsArray.add(faqMap2);

        Map<String, String> faqMap3 = new HashMap<String, String>();
        faqMap3.put("How do I stop sharing my location?", "To turn off location sharing & messaging with your friends slide the button at the bottom of the Find My Friends screen from right to left.  The button will turn red and your location will be set as offline and messaging will be disabled.  To turn back on simply slide the button from left to right.  The button will turn green and location sharing and messaging will be enabled.");
        faqsArray.add(faqMap3);

        Map<String, String> faqMap4 = new HashMap<String, String>();
        faqMap4.put("What does \"Unknown\" mean next to my friend's name?", "Unknown means that your friend is in a location that is not listed on the festival map. Note that your friend may still be in the area so please be sure to click on their name to have the map display their location.");
        faqsArray.add(faqMap4);

        Map<String, String> faqMap5 = new HashMap<String, String>();
        faqMap5.put("How can I enable the map compass?", "To enable the compass feature on the map simply press the arrow icon in the lower left of the map.  Once activated the arrow will turn from black to red and you can now use your phone as a compass to find your friends.  To turn off the compass simply press the arrow button again and the arrow icon will turn from red to black and will be disabled.");
        faqsArray.add(faqMap5);

        Map<String, String> faqMap6 = new HashMap<String, String>();
        faqMap6.put("Is there a full screen version of the map?", "Yes, to activate the full screen version of the map simply press the expand icon (two arrows) found in the upper left corner of the map and the map will expand to full screen.  To close full screen press the same button and the map will collapse again.");
        faqsArray.add(faqMap6);

        adapter.setData(faqsArray);
        adapter.notifyDataSetChanged();

        ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        System.out.println("MENU ACTIVITY ON DESTROY");

		// Beacon monitoring is only stopped when beacons are in use and one of the two settings
		// that start it in onResume is on.
		if (usesBeacons && (mPrefs.getBoolean("locationSharing", false) || mPrefs.getBoolean("beaconAlerts", false))) {
			LocationManager.getInstance(this).turnOffBeaconMonitoring();
		}

        // After this the Realm instance cannot be used, so no deep link or menu refresh may touch
        // it once the activity is destroyed.
        realm.close();
    }
}
