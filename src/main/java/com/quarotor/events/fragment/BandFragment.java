/*
 * Shows one band's detail screen: four child tabs (schedule, about, video, share) and a row of
 * social buttons that open the band's links in a WebFragment. onCreateView reads the band id and
 * title from the arguments into the static bandId and bandTitle, which BandScheduleFragment reads
 * directly; it then builds the tabs and subscribes the device to the band's push channel. loadData
 * pulls social links and the show count from Realm, and runs again on every Realm change between
 * onResume and onPause. The Realm instance opened in onAttach is closed in onDestroy, and
 * startFullScreen/endFullScreen fade the tab strip and social row out and back in.
 */
package com.quarotor.events.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.Show;
import com.quarotor.events.model.SocialLink;
import com.quarotor.events.utility.Utility;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.List;

public class BandFragment extends Fragment{
	
	/**
	 * Static so that child fragments can read the current band without their own arguments; each
	 * new BandFragment with arguments overwrites both values.
	 */
	public static String bandTitle = "";
	public static String bandId = "";
	
	private FragmentTabHost mTabHost;
	private MenuActivity parentActivity;
	private View parentView;
    private Button facebookButton;
    private Button twitterButton;
    private Button webButton;
    /**
     * The four link fields are filled by loadData and read by the button click listeners; a null
     * or empty value leaves the matching button disabled.
     */
    private String facebookURL;
    private String twitterURL;
    private String webURL;
    private String videoURL;
    private Button videoButton;
    private LinearLayout socialWidget;
    private Realm realm;

	/**
	 * Count of all shows for bandId, set by loadData; setUpViews uses it to choose the tab shown
	 * first.
	 */
	private int numberOfShows = 0;
	private RealmResults<SocialLink> socialLinks;

	/**
	 * Reloads links and refreshes button states whenever the Realm changes; it is registered only
	 * while the fragment is resumed.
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
	    
	    // Opened here and closed in onDestroy, so the instance is available to loadData for the
	    // whole fragment lifetime.
	    realm = Realm.getDefaultInstance();
	}
	
	@Override
	public void onDestroyView() {	    
	    super.onDestroyView();
	    parentView = null;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
	    
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        parentView = inflater.inflate(R.layout.band, container, false);
        // Must run before the title and push channel are built, because setUpViews copies
        // bandTitle from the arguments.
        setUpViews();
 
        ((MenuActivity)getActivity()).changeTitle(bandTitle);
        
        // Channel names keep only ASCII letters and digits, so a title such as "AC/DC" gives the
        // channel "artist_ACDC".
        String pushString = "artist_" + bandTitle.replaceAll("[^A-Za-z0-9]", "");
        
		List<String> subscribedChannels = ParseInstallation.getCurrentInstallation().getList("channels");
		
		// The subscription is requested only when the installation reports a channel list and the
		// channel is not already in it; a null list skips subscribing.
		if (subscribedChannels != null && !subscribedChannels.contains(pushString)) {
			ParsePush.subscribeInBackground(pushString);
		}

        return parentView;
    }
	
	private void setUpViews() {
		// Without arguments the static bandId and bandTitle keep the values set by an earlier
		// BandFragment.
		Bundle args = getArguments();
		if (args != null) {
			bandId = args.getString("bandId", null);
			bandTitle = args.getString("bandTitle", null);
		}

        socialWidget = (LinearLayout)parentView.findViewById(R.id.socialWidget);
	    mTabHost = (FragmentTabHost)parentView.findViewById(android.R.id.tabhost);
        // The tab host must be set up with the child fragment manager before tabs can be added;
        // the tag strings passed to newTabSpec are the ids compared in onTabChanged.
        mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
 
        mTabHost.addTab(mTabHost.newTabSpec("BandScheduleFragment").setIndicator("SCHEDULE"),
        		BandScheduleFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("BandAboutFragment").setIndicator("ABOUT"),
        		BandAboutFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("BandVideoFragment").setIndicator("VIDEO"),
        		BandVideoFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("BandShareFragment").setIndicator("SHARE"),
        		BandShareFragment.class, null);
        
        mTabHost.getTabWidget().setStripEnabled(false);
        
        // Restyles every tab on each switch and shows the social buttons only on the ABOUT and
        // VIDEO tabs.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            	setTabColor(mTabHost);
                if ("BandAboutFragment".equals(tabId) || "BandVideoFragment".equals(tabId)) {
                    socialWidget.setVisibility(View.VISIBLE);
                } else {
                    socialWidget.setVisibility(View.GONE);
                }
            }
        });
        
        // Styles the tabs once at start-up, since the change listener fires only on later
        // switches.
        setTabColor(mTabHost);
        
        parentActivity = (MenuActivity)getActivity();
        facebookButton = (Button)parentView.findViewById(R.id.facebookButton);
        
        facebookButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// The URL is stored on the activity before the new WebFragment is passed to
        		// changeFragment; the analytics label is the only difference between the four
        		// listeners.
        		parentActivity.webViewURL = facebookURL;
        		parentActivity.changeTitle(bandTitle);
        		parentActivity.changeFragment(new WebFragment()); 
        		
        		Analytics.getInstance(getActivity()).trackEventWithCategory("artist_buttons", "artist_button_clicked",
					"Artist Facebook Page");
        	}
        });
        
        twitterButton = (Button)parentView.findViewById(R.id.twitterButton);
        
        twitterButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		parentActivity.webViewURL = twitterURL;
        		parentActivity.changeTitle(bandTitle);
        		parentActivity.changeFragment(new WebFragment()); 
        		
        		Analytics.getInstance(getActivity()).trackEventWithCategory("artist_buttons", "artist_button_clicked",
					"Artist Twitter Page");
        	}
        });
        
        webButton = (Button)parentView.findViewById(R.id.webButton);
	    
        webButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		parentActivity.webViewURL = webURL;
        		parentActivity.changeTitle(bandTitle);
        		parentActivity.changeFragment(new WebFragment()); 
        		
        		Analytics.getInstance(getActivity()).trackEventWithCategory("artist_buttons", "artist_button_clicked",
					"Artist Site");
        	}
        });
        
        videoButton = (Button)parentView.findViewById(R.id.videoButton);
	    
        videoButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		parentActivity.webViewURL = videoURL;
        		parentActivity.changeTitle(bandTitle);
        		parentActivity.changeFragment(new WebFragment()); 
        		
        		Analytics.getInstance(getActivity()).trackEventWithCategory("artist_buttons", "artist_button_clicked",
					"Artist Youtube Channel");
        	}
        });

        // Runs after all four buttons are found, because updateSocialButtons enables or disables
        // them.
        loadData();
        
        // Open the ABOUT tab when the band has no shows
        if (numberOfShows == 0) {
        	// Index 1 is ABOUT, the second tab added above.
        	mTabHost.setCurrentTab(1);
        }

	}

	private void loadData() {
		// Collect video and social information
		socialLinks = realm.where(SocialLink.class).equalTo("artistId", bandId).findAll();
		
		// Later links with the same title overwrite earlier ones, so when several match, the last
		// one in the results wins.
		for (int i = 0; i < socialLinks.size(); i++) {
			SocialLink socialLink = socialLinks.get(i);
			
			// Links missing a title or a link are skipped entirely.
			if (socialLink.getTitle() == null || socialLink.getTitle().isEmpty() || socialLink.getLink() == null || socialLink.getLink().isEmpty()) continue;

			// Titles are compared in lower case, so "Facebook" and "FACEBOOK" both match
			// "facebook".
			if (socialLink.getTitle().toLowerCase().equals("official website")) {
				webURL = socialLink.getLink();
			} else if (socialLink.getTitle().toLowerCase().equals("facebook")) {
				facebookURL = socialLink.getLink();
			} else if (socialLink.getTitle().toLowerCase().equals("twitter")) {
				twitterURL = socialLink.getLink();
			} else if (socialLink.getTitle().toLowerCase().equals("video")) {
				// A "video" link sets videoURL only when it has no embed value (null, empty or the
				// text "null"); a "youtube channel" link sets it unconditionally.
				if (socialLink.getEmbed() == null || socialLink.getEmbed().isEmpty() || socialLink.getEmbed().equals("null")) {
					videoURL = socialLink.getLink();
				}
			} else if (socialLink.getTitle().toLowerCase().equals("youtube channel")) {
				videoURL = socialLink.getLink();
			}
		}

        // Counts every show for the band, whatever its start time.
        numberOfShows = realm.where(Show.class).equalTo("artistId", bandId).findAll().size();

		updateSocialButtons();
	}

	private void updateSocialButtons() {
		// Each button is enabled only when its URL is non-null and non-empty.
		if (webURL == null || webURL.isEmpty()) {
			webButton.setEnabled(false);
		} else {
			webButton.setEnabled(true);
		}
		if (facebookURL == null || facebookURL.isEmpty()) {
			facebookButton.setEnabled(false);
		} else {
			facebookButton.setEnabled(true);
		}
		if (twitterURL == null || twitterURL.isEmpty()) {
			twitterButton.setEnabled(false);
		} else {
			twitterButton.setEnabled(true);
		}
		if (videoURL == null || videoURL.isEmpty()) {
			videoButton.setEnabled(false);
		} else {
			videoButton.setEnabled(true);
		}
	}
	
	/**
	 * Every tab first gets the border background, a 46.5 dp height, 5.16 dp bottom padding and
	 * white 22 sp text; the current tab is then repainted with a white background and black text.
	 */
	public void setTabColor(TabHost tabhost) {
		Typeface tf = Typeface.createFromAsset(parentView.getContext().getAssets(),"fonts/Tungsten_Book.otf");
		int height = Utility.pixelsFromDP(getActivity(), 46.5f);

	    for(int i=0;i<tabhost.getTabWidget().getChildCount();i++) {
	        tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#000000")); //unselected
	        tabhost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.button_border);
	        mTabHost.getTabWidget().getChildAt(i).getLayoutParams().height = height;
	        TextView tv = (TextView) tabhost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
	        mTabHost.getTabWidget().getChildAt(i).setPadding(0, 0, 0, Utility.pixelsFromDP(getActivity(), 5.16f));
	        tv.setPadding(0, 0, 0, Utility.pixelsFromDP(getActivity(), 5.16f));
	        tv.setTypeface(tf);
	        tv.setTextSize(22);
	        tv.setTextColor(Color.parseColor("#FFFFFF"));

	    }

	    // Runs after the loop so that the selected tab's colours override the unselected styling.
	    tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(Color.parseColor("#FFFFFF")); // selected
        TextView tv = (TextView) tabhost.getCurrentTabView().findViewById(android.R.id.title); //for Selected Tab
        tv.setTypeface(tf);
        tv.setTextSize(22);
        tv.setTextColor(Color.parseColor("#000000"));
	}

    /**
     * Fades the social row and tab strip to transparent over 250 ms; only when the fade ends are
     * the social controls disabled and the strip removed from layout. The null checks cover calls
     * made before setUpViews has run.
     */
    public void startFullScreen() {
        if (socialWidget != null) {
            socialWidget.animate().alpha(0.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    Utility.setEnabledAll(socialWidget, false);
                }
            });
        }

        if (mTabHost != null) {
            mTabHost.getTabWidget().animate().alpha(0.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mTabHost.getTabWidget().setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The tab strip is made visible before fading back in, otherwise the alpha animation would run
     * on a view that is still GONE.
     */
    public void endFullScreen() {
        if (socialWidget != null) {
            socialWidget.animate().alpha(1.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    Utility.setEnabledAll(socialWidget, true);
                }
            });
        }

        if (mTabHost != null) {
            mTabHost.getTabWidget().setVisibility(View.VISIBLE);
            mTabHost.getTabWidget().animate().alpha(1.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                }
            });
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so loadData never runs from a change while the
		// fragment is paused.
		realm.addChangeListener(realmListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		realm.removeChangeListener(realmListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		realm.close();
	}
}
