/*
 * Shows the signed-in user's friends from the social network, on a satellite map of landmark
 * polygons and in a list, along with controls for location sharing, permissions, messages and a
 * compass. getFriends rebuilds the local Realm table of Friend rows. getFriendPermissions and
 * getOnlineFriends then merge Parse user, UserPermission and location data into those rows, and
 * the permission pass ends by refreshing the adapter and redrawing photo markers. friendsIdsArray,
 * friendsData and the preference key locationSharing are the state these queries and views share.
 * Broadcast receivers, a polled message runnable and a static Handler re-enter these steps, and
 * the lifecycle methods stop the polling and release the Realm and the receivers.
 */
package com.quarotor.events.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.special.ResideMenu.ResideMenu;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.adapter.FriendAdapter;
import com.quarotor.events.application.TownsquareEvents;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.Friend;
import com.quarotor.events.model.Landmark;
import com.quarotor.events.model.LocationManager;
import com.quarotor.events.utility.Utility;

import io.realm.Realm;
import io.realm.RealmResults;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SensorEventListener so that compassChanged can register the fragment itself for
 * orientation updates and feed each reading to the map bearing.
 */
public class  FriendFinderFragment extends Fragment implements SensorEventListener {
	
	
	/**
	 * Cast from getActivity in onCreateView and set to null in onDestroyView, so chat must run
	 * while the view exists.
	 */
	MenuActivity parentActivity = null;
	
	/**
	 * The signed-in user's own social-network id, read from the arguments. It is the facebookId of
	 * the self Friend row and is compared against facebookID, userid, allowedUserid and toUserid
	 * in every query.
	 */
	private String profilePhotoID = "";
	private String name = "";
	private static final String TAG = "FriendFinder";
	
	/**
	 * Static, so other code can post to it. msg.what 1 opens the allow dialog and 2 opens chat,
	 * and any other value is ignored. Both read the static friendId and friendName, so those must
	 * be set before the message is sent. Recreated on each onCreateView.
	 */
	public static Handler handler;
	
	public static String friendId;
	public static String friendName;
	
	/**
	 * Ids fed into every Parse query. getFriends puts the user's own id first and then appends one
	 * id per friend returned by the friends request.
	 */
	private List<String> friendsIdsArray = new ArrayList<String>();
	/**
	 * Unseen messages addressed to the user, replaced wholesale by each checkForMessages result
	 * and handed to the adapter in refreshData.
	 */
	private List<ParseObject> friendsMessagesArray = new ArrayList<ParseObject>();
	
	
	SensorManager mSensorManager;
	Sensor accelerometer;
	Sensor magnetometer;

	float[] mGravity;
	float[] mGeomagnetic;
	float mDeclination;

	
	/**
	 * Minutes added to the current time in getOnlineFriends. With -30, a check at 12:00 only
	 * counts users whose updatedAt is 11:30 or later as online.
	 */
	private int lastUpdatedInterval = -30;
	
	
	/**
	 * Polling period in milliseconds, so 60000 means one message check a minute once the first
	 * delayed check in onResume has run.
	 */
	private int messageTimerInterval = 60000;
	
	private Handler messageHandler = new Handler();
	
	
	/**
	 * Reposts itself after each check, which makes it a repeating poll. The null check ends the
	 * loop once onDestroyView, onDetach or onDestroy has cleared messageHandler.
	 */
	private Runnable messageRunnable = new Runnable(){
		public void run() {
			checkForMessages();
			if (messageHandler != null) {
				messageHandler.postDelayed(this, messageTimerInterval);
			}
			
		}
	};
	
	
	
	
	private ListView listView;
	private FriendAdapter friendAdapter;
	
	private View parentView;
	private SupportMapFragment fragment;
	private GoogleMap mMap;
	
	/**
	 * Result of the latest findAll over Friend. Its order also indexes the list rows, because the
	 * item click handler calls friendsData.get(position).
	 */
	private RealmResults<Friend> friendsData;
	/**
	 * Cleared in onResume and set by the first photo marker for the user's own id, so the map
	 * centres on the user once per resume.
	 */
	private boolean gotInitialLocation = false;
	/**
	 * One single-entry map per landmark, from landmark name to its drawn polygon. It is rebuilt by
	 * addLandMarks and passed to the adapter.
	 */
	private List<Map<String, Polygon>> mapLandmarkArray = new ArrayList<Map<String, Polygon>>();
	/**
	 * Photo markers currently on the map, kept so clearMapMarkers can remove them before each
	 * redraw.
	 */
	private List<Marker> mapMarkerArray = new ArrayList<Marker>();
	
	/**
	 * The only Realm instance used here. Every Friend and Landmark read and write, including those
	 * in background callbacks, goes through it.
	 */
	private Realm realm;
	
	private LocationReceiver locationReceiver;
	private AllowNotificationReceiver allowReceiver;
	private BeaconLocationReceiver beaconLocationReceiver;
	private MessageNotificationReceiver messageReceiver;
	
	private SwipeRefreshLayout mSwipeRefreshLayout;
	
	private SharedPreferences mPrefs;
	
	
	private ImageButton locationSharingButton;
	private ImageButton compassButton;
	
	private ProgressBar progressBar;
	
	private RelativeLayout locationSharingView;
	
	private ImageButton fullScreenButton;
	
	private ResideMenu resideMenu;
	
	private DisplayImageOptions options;
	
	
	private float[] mRotationMatrix = new float[16];



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Opened per attach and closed in onDestroy. onCreateView and the query callbacks rely on
        // it being open.
        realm = Realm.getDefaultInstance();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Locks the screen to portrait while this screen is shown.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		parentView = inflater.inflate(R.layout.friend_finder, container, false);

		parentActivity = (MenuActivity)getActivity();
		parentActivity.changeTitle("Find My Friends");
		
		setupImageLoaderOptions();
		
		// The locationSharing key in this file has three states: absent, true or false. The
		// onCreateView branch and determineFacebookPhotoMarkers both treat absent as sharing on.
		mPrefs = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
		
		// The arguments must be read before getFriends, which writes the self row from
		// profilePhotoID and name. A missing key yields null rather than the empty default.
		Bundle args = getArguments();
        if (args != null) {
       		profilePhotoID = args.getString("profilePhotoID", null);
       		name = args.getString("name", null);
        }

		// Starts the asynchronous chain getFriends, then getFriendPermissions, then the
		// UserPermission query. Its callbacks update the list and the markers later.
		getFriends();
		
        // Looks up the button itself, so it can run before locationSharingButton is assigned on
        // the next line.
        updateLocationSharingView();
        
        locationSharingButton = (ImageButton)parentView.findViewById(R.id.locationSharingButton);
        locationSharingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	locationSharingChanged();
            }
        });

		FragmentManager fm = getChildFragmentManager();
	    // Reuses a map fragment already held by the child manager and only creates and commits a
	    // new one when none is found. This avoids a second map after the view is recreated.
	    fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
	    if (fragment == null) {
		    fragment = SupportMapFragment.newInstance();
	        fm.beginTransaction().replace(R.id.map, fragment).commit();
	    }
	    
	    // Registers the whole screen as an ignored view with the side menu, so swipes here stay
	    // with the map and the list.
	    parentActivity.resideMenu.addIgnoredView(parentView);
	    
	    listView = (ListView)parentView.findViewById(R.id.listView);
        friendAdapter = new FriendAdapter(getActivity());
        listView.setAdapter(friendAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// An item whose id is 99999 opens the invite dialog instead of a friend. Every
				// other row is looked up by position in friendsData, and only online friends move
				// the map.
				if (id == 99999) {
					inviteFacebookFriends();
				}
				else {
					Friend friend = friendsData.get(position);
					if (friend != null) {
						if (friend.isOnline()) {
							Location location = new Location("");
							location.setLatitude(friend.getLatitude());
							location.setLongitude(friend.getLongitude());
							
							centerMap(location);
						}
					}
				}
			}
		});
        
        
        // If sharing was turned off, the user is asked to turn it back on. If it was never set,
        // the button is unselected so locationSharingChanged takes its enable branch. If it is on,
        // online friends are fetched after one second.
        if (mPrefs.contains("locationSharing") && !mPrefs.getBoolean("locationSharing", false)) {
			showFriendFinderDisabledAlert();
		}
		else if (!mPrefs.contains("locationSharing")) {
        	locationSharingButton.setSelected(false);
        	locationSharingChanged();
        }
        else {
        	Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                	getOnlineFriends();
                }
            }, 1000);
        }
        
        // locationReceiver is only registered when the field is null, while the other three
        // receivers are registered on every view creation. onDestroy unregisters each one that is
        // non-null.
        IntentFilter filter = new IntentFilter(LocationReceiver.ACTION_RESP);
		if (locationReceiver == null) {
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        locationReceiver = new LocationReceiver();
	        getActivity().registerReceiver(locationReceiver, filter);
		}
        
        IntentFilter allowFilter = new IntentFilter("com.quarotor.intent.action.ALLOW_RECEIVED");
        allowFilter.addCategory(Intent.CATEGORY_DEFAULT);
        allowReceiver = new AllowNotificationReceiver();
        getActivity().registerReceiver(allowReceiver, allowFilter);
        
        IntentFilter messageFilter = new IntentFilter("com.quarotor.intent.action.MESSAGE_RECEIVED");
        messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
        messageReceiver = new MessageNotificationReceiver();
        getActivity().registerReceiver(messageReceiver, messageFilter);
        
        IntentFilter beaconLocationFilter = new IntentFilter(BeaconLocationReceiver.ACTION_RESP);
        beaconLocationFilter.addCategory(Intent.CATEGORY_DEFAULT);
        beaconLocationReceiver = new BeaconLocationReceiver();
        getActivity().registerReceiver(beaconLocationReceiver, beaconLocationFilter);
        
        
        // Pull-to-refresh reruns getOnlineFriends. Each query callback turns the spinner off,
        // including the error branch of that query.
        mSwipeRefreshLayout = (SwipeRefreshLayout)parentView.findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
               getOnlineFriends();
            }
        });
        
        progressBar = (ProgressBar)parentView.findViewById(R.id.progressBar);
        // Stays visible until a query callback finds at least one Friend row.
        progressBar.setVisibility(View.VISIBLE);
        
        locationSharingView = (RelativeLayout)parentView.findViewById(R.id.locationSharingView);
        
        
        fullScreenButton = (ImageButton)parentView.findViewById(R.id.fullScreenButton);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The selected state tracks full-screen mode. Selecting it hides the sharing bar
            	// and the list so the map fills the screen, and selecting it again restores both.
            	if (fullScreenButton.isSelected()) {
        			fullScreenButton.setSelected(false);
        			locationSharingView.setVisibility(View.VISIBLE);
        			mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        		}
        		else {
        			fullScreenButton.setSelected(true);
        			locationSharingView.setVisibility(View.GONE);
        			mSwipeRefreshLayout.setVisibility(View.GONE);
        		}
            }
        });
        
        
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        
        compassButton = (ImageButton)parentView.findViewById(R.id.compassButton);
        compassButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	compassChanged();
            }
        });
        
        // Messages posted from elsewhere run on the main thread, where the dialog and the fragment
        // change must happen.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                    	allowFriend();
                        break;
                    }
                    case 2: {
                    	chat();
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        
        // Finds the drawable by its name at run time and reuses the activity's shared image button
        // as the FAQ button. onResume shows it and onPause hides it.
        int resourceId = getActivity().getResources().getIdentifier("faqs", "drawable", getActivity().getPackageName());
        ((MenuActivity)getActivity()).imageButton.setImageResource(resourceId);
    	((MenuActivity)getActivity()).imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	((MenuActivity)getActivity()).showFriendFinderFAQs();
            }
        });
		
		return parentView;
	}

	
	/**
	 * Kept so that a second call does not stack another dialog while one is already showing.
	 */
	private AlertDialog friendFinderDisabledAlert = null;
	 
	private void showFriendFinderDisabledAlert() {
	    
		// A new dialog is only built when none exists or the last one has been closed.
		if (friendFinderDisabledAlert == null || !friendFinderDisabledAlert.isShowing()) {
			friendFinderDisabledAlert = new AlertDialog.Builder(getActivity())
		    .setTitle("Find My Friends")
		    .setMessage(getActivity().getString(R.string.friend_finder_disabled))
		    .setPositiveButton("Turn On", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the selection first makes locationSharingChanged take its enable
					// branch, whatever state the button was in.
					locationSharingButton.setSelected(false);
		        	locationSharingChanged();
				}
		    })
		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int which) {
		            friendFinderDisabledAlert.dismiss();
		        }
		     })
		    .setIcon(android.R.drawable.ic_dialog_alert)
		     .show();
		}
	}
	
	
	/**
	 * Sets up the global image loader before any photo is loaded, and builds the display options
	 * used for dialog photos and map markers.
	 */
	private void setupImageLoaderOptions() {
		// UNIVERSAL ImageLoader SETUP
        // PREPARE LOADER
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(150 * 1048576)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .threadPoolSize(3)
                .diskCacheExtraOptions(1242, 1242, null)
                .memoryCache(new WeakMemoryCache())
                .build();
        // INIT LOADER
        ImageLoader.getInstance().init(config);
        
        // PREPARE OPTIONS
        options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY)
        .cacheOnDisk(true)
        .build();
	}
	
	
	/**
	 * Hands the adapter the current friends, messages, landmark polygons and a freshly computed
	 * map centre. It does nothing before the adapter exists.
	 */
	private void refreshData() {
		if (friendAdapter != null) {
			friendAdapter.setData(friendsData, friendsMessagesArray, mapLandmarkArray, determineMapCenter());
			friendAdapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Runs only once mMap has been obtained in onResume. It initialises the map library, moves the
	 * camera to the landmark centre, and draws the landmarks.
	 */
	private void loadMap() {
        if (mMap != null) {
        	MapsInitializer.initialize(getActivity());
            // Zoom 17 at the average of all landmark vertices, with no animation.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(determineMapCenter(), 17));
        	mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        	addLandMarks();
        }
	}
    
    
    /**
     * Averages every vertex of every landmark into one point. For two vertices "-0.12,51.5" and
     * "-0.10,51.6" the result is (51.55, -0.11).
     */
    private LatLng determineMapCenter() {
		
    	RealmResults<Landmark> landmarks = realm.where(Landmark.class)
        .findAll();
        
        double averageLatitude = 0.0;
        double averageLongitude = 0.0;
        double latitudeTotal = 0.0;
        double longitudeTotal = 0.0;
        double coordinateCount = 0.0;
        
        for(Landmark landmark : landmarks) {
        	
        	// Each path line holds one vertex. The regex accepts both \n and \r\n line endings.
        	String[] coordinatesArray = landmark.getPath().split("\\r?\\n");
        	
        	for (String coordinate : coordinatesArray) {
        		String[] coordinateArray = coordinate.split(",");
        		
        		// Lines that do not split into exactly two parts are skipped and not counted in
        		// the average.
        		if (coordinateArray.length == 2) {
        			coordinateCount++;
        			
        			// Path lines are written as longitude,latitude, so index 1 is the latitude and
        			// index 0 the longitude.
        			String latitudeString = coordinateArray[1];
        			double latitude = Double.parseDouble(latitudeString);
        			
        			String longitudeString = coordinateArray[0];
        			double longitude = Double.parseDouble(longitudeString);
        			
        			latitudeTotal = latitudeTotal + latitude;
        			longitudeTotal = longitudeTotal + longitude;
        		}
        	}
        }
        
        averageLatitude = latitudeTotal / coordinateCount;
        averageLongitude = longitudeTotal / coordinateCount;
        
		return new LatLng(averageLatitude, averageLongitude);
	}
    
	
	/**
	 * Draws one filled polygon and one text-label marker per landmark, and records each polygon by
	 * name for the adapter.
	 */
	private void addLandMarks() {
		
		// Cleared first so that reloading the map does not duplicate the entries.
		mapLandmarkArray.clear();
		
		RealmResults<Landmark> landmarks = realm.where(Landmark.class)
        .findAll();
        
        for(Landmark landmark : landmarks) {
        	
        	PolygonOptions polygonOptions = new PolygonOptions();
        	
            double averageLatitude = 0.0;
            double averageLongitude = 0.0;
            double latitudeTotal = 0.0;
            double longitudeTotal = 0.0;
            double coordinateCount = 0.0;
        	
        	PolygonOptions options = new PolygonOptions();
        	
        	// Parsed the same way as in determineMapCenter, but each vertex is also added to this
        	// landmark's polygon and to its own centroid sums.
        	String[] coordinatesArray = landmark.getPath().split("\\r?\\n");
        	
        	for (String coordinate : coordinatesArray) {
        		String[] coordinateArray = coordinate.split(",");
        		
        		if (coordinateArray.length == 2) {
        			coordinateCount++;
        			
        			String latitudeString = coordinateArray[1];
        			double latitude = Double.parseDouble(latitudeString);
        			
        			
        			String longitudeString = coordinateArray[0];
        			double longitude = Double.parseDouble(longitudeString);
        			
        			latitudeTotal = latitudeTotal + latitude;
        			longitudeTotal = longitudeTotal + longitude;
        			
        			options.add(new LatLng(latitude, longitude));
        		}
        	}
        	
        	Polygon aPolygon = mMap.addPolygon(options);
        	
        	// A null or empty colour leaves the default fill. Longer values are cut to six
        	// characters, and anything shorter than six is ignored.
        	if (landmark.getColor() != null && !landmark.getColor().equals("")) {
        		String color = landmark.getColor();
        		if (color.length() > 6) {
        			color = color.substring(0, 6);
        		}
        		
        		if (color.length() == 6) {
        			// Prefixes the alpha E6 (230 of 255, about 90% opaque). For example "FF0000AA"
        			// is cut to "FF0000" and becomes "#E6FF0000".
        			aPolygon.setFillColor(Color.parseColor("#E6" + color));
        		}
        	}
    		aPolygon.setStrokeColor(Color.WHITE);
    		aPolygon.setStrokeWidth(2);
    		
    		
			// Uses a TextView from this layout as a template. It is restyled and rendered
			// off-screen for each landmark name.
			TextView tv = (TextView) parentView.findViewById(R.id.markerLabel);
			
			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Semibold.otf");
			tv.setTypeface(tf);
			
			tv.setText(landmark.getName());

			// Render the label view into a bitmap for use as the marker icon
			tv.setDrawingCacheEnabled(true);
			// Unspecified specs let the label take its natural size, so the bitmap fits the text
			// exactly.
			tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
			tv.buildDrawingCache();
			// May be null, and then no label marker is added for this landmark, but its polygon is
			// still kept.
			Bitmap bm = tv.getDrawingCache();

    		if (bm != null) {
    			// Copies the cache, because the same TextView's cache is rebuilt for the next
    			// landmark.
    			Bitmap b = Bitmap.createBitmap(bm);

    			// The label sits at the average of this landmark's own vertices. For a square with
    			// corners (0,0), (0,2), (2,2), (2,0) that is (1,1).
    			averageLatitude = latitudeTotal / coordinateCount;
    			averageLongitude = longitudeTotal / coordinateCount;
    			
    			mMap.addMarker(new MarkerOptions()
		        .position(new LatLng(averageLatitude, averageLongitude))
		        .title(landmark.getName())
		        .icon(BitmapDescriptorFactory.fromBitmap(b)));
				tv.setDrawingCacheEnabled(false);
    		}
	        
    		Map<String, Polygon> landmarkMap = new HashMap<String, Polygon>();
			landmarkMap.put(landmark.getName(), aPolygon);
			
			mapLandmarkArray.add(landmarkMap);
        }
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		// The map is fetched and set up only once per fragment instance, which keeps later resumes
		// from redrawing landmarks.
		if (mMap == null) {
			mMap = fragment.getMap();
			loadMap();
		}
		
		((MenuActivity)getActivity()).imageButton.setVisibility(View.VISIBLE);
		
		Analytics.getInstance(getActivity()).trackScreenWithName("Find My Friends Screen");
		
		// Lets the next marker for the user's own position recentre the map again.
		gotInitialLocation = false;
		
		((TownsquareEvents)getActivity().getApplication()).isOnFriendFinderScreen = true;
		
		// Both posts go on messageHandler, so onPause removes them; a recreated view has none.
		final Handler tempHandler = messageHandler != null ? messageHandler : new Handler();
        // Timeline: the first check runs 5 s after resume, then the repeating runnable starts and
        // checks every 60 s.
        tempHandler.postDelayed(new Runnable() {
            public void run() {
            	checkForMessages();
            	tempHandler.postDelayed(messageRunnable, messageTimerInterval);
            }
        }, 5000);
	}


	@Override
	public void onPause() {
		super.onPause();
		
		((MenuActivity)getActivity()).imageButton.setVisibility(View.GONE);
		
		((TownsquareEvents)getActivity().getApplication()).isOnFriendFinderScreen = false;
		
		// removeCallbacks stops the repeating check. removeMessages(0) also clears posts made
		// through postDelayed, whose Message.what is 0.
		if (messageHandler != null && messageRunnable != null) {
			messageHandler.removeMessages(0);
			messageHandler.removeCallbacks(messageRunnable);
		}
	}
	
	
	/**
	 * Fetches unseen messages from any id in friendsIdsArray, including the user's own id, to the
	 * user. On success it replaces the list and refreshes the adapter. On failure it keeps the old
	 * list.
	 */
	private void checkForMessages() {
		
		Log.d(TAG, "checking for messages");
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Message");
		// Depends on friendsIdsArray, which fills in asynchronously, so early checks may only
		// match the user's own id.
		query.whereContainedIn("fromUserid", friendsIdsArray);
		query.whereEqualTo("toUserid", profilePhotoID);
		query.whereEqualTo("seen", false);
		query.orderByAscending("fromUserid");
		query.findInBackground(new FindCallback<ParseObject>() {
		  public void done(List<ParseObject> messageList, ParseException e) {
			if (e == null) {
				friendsMessagesArray.clear();
				friendsMessagesArray = messageList;
				refreshData();
			}
		  }
		});
	}
	
	/**
	 * Rebuilds the Friend table from scratch. It deletes all rows, adds the self row, then adds a
	 * row for each friend from the friends request before continuing with getFriendPermissions.
	 */
	private void getFriends() {
        
		friendsIdsArray.clear();
		
		realm.beginTransaction();
		RealmResults<Friend> friends = realm.where(Friend.class)
	        .findAll();
		// Deletes every stored friend inside the transaction, so the table never holds rows from
		// an earlier session alongside new ones.
		friends.clear();
		// The user's own id goes first so that every Parse query also covers the user.
		friendsIdsArray.add(profilePhotoID);
		
		Friend myself = realm.createObject(Friend.class);
	    myself.setFacebookId(profilePhotoID);
	    myself.setName(name);
		
	    realm.commitTransaction();
		
		friendsData = realm.where(Friend.class)
        .findAll();
		
		// Runs asynchronously. friendsData holds only the self row until onCompleted adds the
		// rest.
		Request request = Request.newMyFriendsRequest(ParseFacebookUtils.getSession(), new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> users, Response response) {
                if (users != null) {
                    for (GraphUser user : users) {
                        String friendId = user.getId().toString();
						String friendName = user.getName().toString(); 
						
						friendsIdsArray.add(friendId);
						
						// Each friend is written in its own transaction.
						realm.beginTransaction();
						Friend aFriend = realm.createObject(Friend.class);
						
						aFriend.setFacebookId(friendId);
						aFriend.setName(friendName);
						
						realm.commitTransaction();
                    }
                    
                    friendsData = realm.where(Friend.class)
            	        .findAll();
                    
                    // Only reached when the request returned a list, so a failed request leaves
                    // just the self row and no permission pass.
                    getFriendPermissions();
                }
            }
        });
		request.executeAsync();
        
    }
	
	
	/**
	 * First marks which listed users share their location. It then applies UserPermission records
	 * to the flags that decide which markers are drawn, and finally refreshes the list and
	 * markers.
	 */
	private void getFriendPermissions() {
		ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
		userQuery.whereContainedIn("facebookID", friendsIdsArray);
		userQuery.findInBackground(new FindCallback<ParseUser>() {
		    public void done(List<ParseUser> results, ParseException e) {
		    	if (results != null) {
		    	for(ParseUser object : results) {
		    		if (object.getString("facebookID") != null) {
		    			String facebookID = object.getString("facebookID");
		    			boolean isSharingLocation = false;
		    			
		    			// A missing locationSharing value counts as not sharing.
		    			if (object.get("locationSharing") != null) {
		    				if (object.getBoolean("locationSharing")) {
				    			isSharingLocation = true;
				    		}
		    			}
		    			
		    			// Matches the first row whose facebookId contains this id, ignoring case,
		    			// rather than requiring an exact match.
		    			Friend theFriend = realm.where(Friend.class)
		    			.contains("facebookId", facebookID, false)
		    	        .findFirst();
		    			
		    			if (theFriend != null) {
		    				realm.beginTransaction();
		    				theFriend.setSharingLocation(isSharingLocation);
		    				
		    				// For the user's own row, the server value is copied into the
		    				// locationSharing preference, and both permission flags are set true
		    				// so that the user's own marker can pass
		    				// determineFacebookPhotoMarkers.
		    				if (facebookID.equals(profilePhotoID)) {
		    					
		    					SharedPreferences.Editor ed = mPrefs.edit();
					    		ed.putBoolean("locationSharing", isSharingLocation);
					    		ed.commit();
					    		
					    		updateLocationSharingView();
		    					
					    		theFriend.setSharingLocationWithMe(true);
		    					theFriend.setAbleToSeeMyLocation(true);
		    				}
		    				
		    				realm.commitTransaction();
		    			}
		    		}
		    	}
		    	}
		    	
		    	friendsData = realm.where(Friend.class)
	    	        .findAll();
		    	
		    	if (mSwipeRefreshLayout != null) {
		    		mSwipeRefreshLayout.setRefreshing(false);
		    	}
	            
	            
	            // Hides the spinner once at least one row exists. The same check repeats in the
	            // nested callback.
	            if (friendsData.size() > 0 && progressBar != null) {
	            	progressBar.setVisibility(View.GONE);
	            }
	            
	            
	            updateLocationSharingView();
	            
		    	// Both ends of each permission must be in the id list. Results come oldest first.
		    	ParseQuery<ParseObject> query = ParseQuery.getQuery("UserPermission");
				query.whereContainedIn("userid", friendsIdsArray);
				query.whereContainedIn("allowedUserid", friendsIdsArray);
				query.orderByAscending("createdAt");
				query.findInBackground(new FindCallback<ParseObject>() {
				  public void done(List<ParseObject> userPermissionList, ParseException e) {
					if (e == null) {
						for(ParseObject object : userPermissionList) {
			    			String userId = object.getString("userid");
			    			String allowedUserId = object.getString("allowedUserid");
			    			
			    			realm.beginTransaction();
			    			
			    			RealmResults<Friend> friends = realm.where(Friend.class)
			    			.findAll();
					    	
					    	// Example: userid = me and allowedUserid = A sets
					    	// isAbleToSeeMyLocation on my row and A's row. userid = A and
					    	// allowedUserid = me sets isSharingLocationWithMe on those two rows. A
					    	// record between two other friends changes nothing.
					    	for (int i = 0; i < friends.size(); i++) {
			    				Friend aFriend = friends.get(i);
			    				
				    			if (userId.equals(profilePhotoID)) {
			    					if ((userId.equals(aFriend.getFacebookId()) || allowedUserId.equals(aFriend.getFacebookId()))) {
			    							if (friendsIdsArray.contains(allowedUserId)) {
			    								aFriend.setAbleToSeeMyLocation(true);
			    							}
			    					}
			    				}
			    				else {
			    					if (friendsIdsArray.contains(userId)) {
			    						if ((userId.equals(aFriend.getFacebookId()) || allowedUserId.equals(aFriend.getFacebookId()))) {
			    							if (allowedUserId.equals(profilePhotoID)) {
			    								aFriend.setSharingLocationWithMe(true);
			    							}
			    						}
			    					}
			    				}
			    			}
					    	
					    	realm.commitTransaction();
			    		}
				    	
				    	friendsData = realm.where(Friend.class)
			    	        .findAll();
					}
					
					if (mSwipeRefreshLayout != null) {
			    		mSwipeRefreshLayout.setRefreshing(false);
			    	}
			            
			            
			        if (friendsData.size() > 0 && progressBar != null) {
			            progressBar.setVisibility(View.GONE);
			        }
					
					// Runs whether or not the permission query succeeded, so the list and markers
					// always reflect the sharing flags from the first query.
					refreshData();
					
					determineFacebookPhotoMarkers();
				  }
				});
		    }
		});
	}
	
	
	/**
	 * Runs only once friendsData holds rows. It marks every friend offline, then marks online
	 * those listed users updated within lastUpdatedInterval that have coordinates, and finishes
	 * with getFriendPermissions.
	 */
	private void getOnlineFriends() {
		
		if (friendsData != null && friendsData.size() > 0) {
			
			// Go back lastUpdatedInterval minutes from the current time
			Calendar now = Calendar.getInstance();  
			now.add(Calendar.MINUTE, lastUpdatedInterval);
	    	
			ParseQuery<ParseUser> query = ParseUser.getQuery();
			query.whereGreaterThanOrEqualTo("updatedAt", now.getTime());
			query.whereContainedIn("facebookID", friendsIdsArray);
			// The not-equal condition also keeps users who have no locationSharing value at all.
			query.whereNotEqualTo("locationSharing", false);
			query.orderByDescending("updatedAt");
			query.findInBackground(new FindCallback<ParseUser>() {
			  public void done(List<ParseUser> userLocationList, ParseException e) {
			    if (e == null) {
			    	if (mSwipeRefreshLayout != null) {
						mSwipeRefreshLayout.setRefreshing(false);
					}
			            
			            
			        if (friendsData.size() > 0 && progressBar != null) {
			            progressBar.setVisibility(View.GONE);
			        }
			    	
			    	// Every row is reset first, so a friend missing from the results ends up
			    	// offline.
			    	realm.beginTransaction();
			    	
			    	RealmResults<Friend> allFriends = realm.where(Friend.class)
	                .findAll();
				    	
				    for (int i = 0; i < allFriends.size(); i++) {
				    	Friend aFriend = allFriends.get(i);
				    	aFriend.setOnline(false);
				    }
				    
				    realm.commitTransaction();
				    
			    	for(ParseUser object : userLocationList) {
			    		String objectUserId = object.getString("facebookID");
			    		
			    		// Results are newest first, so if a user appears twice only the first,
			    		// most recent entry sets the coordinates.
			    		long exists = realm.where(Friend.class)
			                    .equalTo("facebookId", objectUserId)
			                    .equalTo("online", true)
			                    .count();
			    		
			    		if (exists == 0) {
			    			// Not yet marked online
			    			
			    			if (object.get("latitude") != null && object.get("longitude") != null) {
			    				Friend theFriend = realm.where(Friend.class)
					                    .equalTo("facebookId", objectUserId)
					                    .findFirst();
			    				
					    		if (theFriend != null) {
					    			realm.beginTransaction();
					    			theFriend.setOnline(true);
					    			theFriend.setLatitude(object.getDouble("latitude"));
					    			theFriend.setLongitude(object.getDouble("longitude"));
					    			realm.commitTransaction();
					    		}
			    			}
			    		}
			    	}
			    	
			    	friendsData = realm.where(Friend.class)
		            .findAll();
			    	
			    	System.out.println(friendsData);
			    	
			    	// Redraws the markers through the permission pass, because only that path
			    	// calls determineFacebookPhotoMarkers.
			    	getFriendPermissions();
			    } else if (mSwipeRefreshLayout != null) {
			    	mSwipeRefreshLayout.setRefreshing(false);
			    }
			  }
			});
		}
	}
	
    /**
     * Opens a full-screen dialog showing the static friendId's photo and stored name. Yes writes
     * the permission, and Close or No just dismiss.
     */
    public void allowFriend() {
    	Log.d(TAG, "ALLOW FRIEND");
		
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_confirm_friend, null, false);
	    
	    dialog.setCanceledOnTouchOutside(false);
	    dialog.setContentView(view);
	    
	    ImageView profilePhoto = (ImageView)dialog.findViewById(R.id.profilePhoto);
		
		// Photo URL built from the application's graph base, the id, and a 224×224 square picture
		// request.
		String imageURL = ((TownsquareEvents)getActivity().getApplication()).facebookGraphUrl + friendId + "/picture?redirect=true&height=224&width=224&type=square";
		
		ImageLoader.getInstance().displayImage(imageURL, profilePhoto, options);
		
		// Expects a Friend row for friendId, since its name is read without a null check.
		Friend friend = realm.where(Friend.class)
	            .equalTo("facebookId", friendId)
	            .findFirst();
		
		TextView friendName = (TextView)dialog.findViewById(R.id.nameLabel);
		friendName.setText(friend.getName());
		
		ImageButton closeButton = (ImageButton)dialog.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });
		
		Button noButton = (Button)dialog.findViewById(R.id.noButton);
		noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });
		
		Button yesButton = (Button)dialog.findViewById(R.id.yesButton);
		yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	confirmFriend(friendId);
            	dialog.dismiss();
            }
        });
	 	
	 	dialog.show();
    }
    
    /**
     * Saves a permission with the user as userid and the friend as allowedUserid. It then
     * refreshes permissions and sends a push to the friend's devices.
     */
    private void confirmFriend(final String friendId) {
    	
    	Friend friend = realm.where(Friend.class)
	            .equalTo("facebookId", friendId)
	            .findFirst();
		
    	
		ParseObject userPermission = new ParseObject("UserPermission");
		userPermission.put("userid", profilePhotoID);
		userPermission.put("allowedUserid", friendId);
		userPermission.saveInBackground(new SaveCallback() {
			// The counter belongs to this callback object, so the success branch runs at most once
			// for it.
			int count = 0;
			public void done(com.parse.ParseException e) {
				if (e == null && count == 0) {
					count++;
					getFriendPermissions();
					
					// Targets installations whose user has the friend's facebookID.
					ParseQuery<ParseUser> inneryQuery = ParseUser.getQuery();
					inneryQuery.whereEqualTo("facebookID", friendId);
					
					// Define our query conditions
					ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
					query.whereMatchesQuery("user", inneryQuery);
					
					// Send push notification to query
					ParsePush push = new ParsePush();
					push.setQuery(query); // Set our Installation query
					
					try {
						JSONObject data = new JSONObject();
						// The alert text uses the user's own name. The url and the badge increment
						// travel in the same payload.
						data.put("alert", name + " has allowed you to see their location and message them");
						data.put("badge", "Increment");
						data.put("url", "app://friendfinder/allow");
						push.setData(data); 
						push.sendInBackground();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
    }
    
    
    /**
     * Animates only the camera target, keeping the current zoom, bearing and tilt.
     */
    private void centerMap(Location location) {
		LatLng mapLocation = new LatLng(location.getLatitude(), location.getLongitude());
		mMap.animateCamera(CameraUpdateFactory.newLatLng(mapLocation));
	}
    
    
    private void clearMapMarkers() {
    	for (Marker marker : mapMarkerArray) {
    		marker.remove();
  	    }
  		mapMarkerArray.clear();
    }
    
    
    /**
     * Removes old photo markers, then draws one for each friend who passes all four flags, as long
     * as the user's own sharing is on or unset.
     */
    private void determineFacebookPhotoMarkers() {
    	clearMapMarkers();
    	
    	// If location sharing is on or not yet set, show markers for online friends
		if (!mPrefs.contains("locationSharing") || mPrefs.getBoolean("locationSharing", false)) {
			// A friend needs to be online, sharing, sharing with the user and allowed to see the
			// user. The self row gets the last two from getFriendPermissions.
			RealmResults<Friend> onlineFriends = realm.where(Friend.class)
			.equalTo("online", true)
			.equalTo("isSharingLocation", true)
			.equalTo("isSharingLocationWithMe", true)
			.equalTo("isAbleToSeeMyLocation", true)
			.findAll();
			
			for (Friend myFriend : onlineFriends) {
				displayFacebookPhotoMarker(new LatLng(myFriend.getLatitude(), myFriend.getLongitude()), myFriend.getFacebookId(), myFriend.getName());
			}
		}
	}
    
    
    /**
     * Loads the photo through the global loader and, once loaded, adds a round marker. Markers
     * therefore appear in load order, not in query order.
     */
    private void displayFacebookPhotoMarker(final LatLng location, final String userid, final String name) {
    	ImageLoader.getInstance().loadImage(((TownsquareEvents)getActivity().getApplication()).facebookGraphUrl + userid + "/picture?redirect=true&height=224&width=224&type=square", options, new SimpleImageLoadingListener() {

    		@Override
    		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    			// Scales to a 43 dp square. At density 3 that is 129 px.
    			Bitmap myBitmap = Bitmap.createScaledBitmap(loadedImage, Utility.pixelsFromDP(getActivity(), 43), Utility.pixelsFromDP(getActivity(), 43), false);
    			
    			// Crop the photo into a circle
    			Bitmap output = Bitmap.createBitmap(myBitmap.getWidth(),
    					myBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    			BitmapShader shader;
    			shader = new BitmapShader(myBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

    			Paint paint = new Paint();
    			paint.setShader(shader);
    			paint.setAntiAlias(true);

    			Canvas c = new Canvas(output);
    			// Draws a circle centred at half the width. With 129 px, integer division gives
    			// centre (64,64) and radius 64.
    			c.drawCircle(myBitmap.getWidth() / 2, myBitmap.getHeight() / 2,
    					myBitmap.getWidth() / 2, paint);

    			Marker marker = mMap.addMarker(new MarkerOptions()
    		        .position(location)
    		        .title(name)
    		        .icon(BitmapDescriptorFactory.fromBitmap(output)));
    			
    			// Tracked so that the next determineFacebookPhotoMarkers call removes it.
    			mapMarkerArray.add(marker);
    			
    			
    			// Center the map on the user's own marker the first time it is shown
    			if (!gotInitialLocation && userid.equals(profilePhotoID)) {
		    		Location myLocation = new Location("");
		    		myLocation.setLatitude(location.latitude);
		    		myLocation.setLongitude(location.longitude);
		    		
		    		centerMap(myLocation);
		    		// Remains set until the next onResume, so later redraws leave the camera where
		    		// it is.
		    		gotInitialLocation = true;
		    	}
    		}
    	});
    }
    
    
    /**
     * Opens the SDK's request dialog for the active session with a fixed message. The completion
     * listener ignores both the result and any error.
     */
    private void inviteFacebookFriends() {
    	Bundle params = new Bundle();
        params.putString("message", "Download the TSM Friend Finder app");

        WebDialog requestsDialog = (
            new WebDialog.RequestsDialogBuilder(getActivity(),
                Session.getActiveSession(),
                params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                        FacebookException error) {
                    }

                })
                .build();
        requestsDialog.show();
    }
    
    /**
     * Reads the preference, with absent counting as on, and sets the button's selected state and
     * the label text from it. Before the view exists it does nothing.
     */
    private void updateLocationSharingView() {
    	
		boolean locationState = false;
		
		
		if ( !mPrefs.contains("locationSharing") || mPrefs.getBoolean("locationSharing", false)) {
			locationState = true;
		}
    	
    	if (parentView != null) {
    		
    		locationSharingButton = (ImageButton)parentView.findViewById(R.id.locationSharingButton);
        	TextView locationSharingLabel = (TextView)parentView.findViewById(R.id.locationSharingLabel);
        	
        	Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Medium.otf");
        	locationSharingLabel.setTypeface(tf);
        	
    		locationSharingButton.setSelected(locationState);
    		
    		// The location_sharing_off string is shown while sharing is on, and
    		// location_sharing_on while it is off.
    		if (locationState) {
    			locationSharingLabel.setText(getResources().getString(R.string.location_sharing_off));
    		}
    		else {
    			locationSharingLabel.setText(getResources().getString(R.string.location_sharing_on));
    		}
    	}
    }
    
    /**
     * Toggles sharing based on the button's current selection. It writes the new value to the
     * preferences and the Parse user, starts or stops location services, then redraws the sharing
     * bar and the list.
     */
    private void locationSharingChanged() {
    	
    	// If location is shared currently, cancel location sharing
		if (locationSharingButton.isSelected()) {
			locationSharingButton.setSelected(false);
			
			// commit writes synchronously, so updateLocationSharingView at the end already sees
			// the new value.
			SharedPreferences.Editor ed = mPrefs.edit();
    		ed.putBoolean("locationSharing", false);
    		ed.commit();
    		
    		ParseUser currentUser = ParseUser.getCurrentUser();
    		currentUser.put("locationSharing", false);
			// Re-reads permissions only after the server save succeeds.
			currentUser.saveInBackground(new SaveCallback() {
				public void done(com.parse.ParseException e) {
					if (e == null) {
						getFriendPermissions();
					}
				}
			});
			
			
			// Turning off stops location updates and beacon ranging straight away, without waiting
			// for the save.
			LocationManager.getInstance(getActivity()).turnOffLocationManager();
			LocationManager.getInstance(getActivity()).stopTimerForBeaconRanging();
			
			// If beacon alerts are off, turn off the beacon monitoring
			if (!mPrefs.getBoolean("beaconAlerts", false)) {
				LocationManager.getInstance(getActivity()).turnOffBeaconMonitoring();
			}
			
			
			Analytics.getInstance(getActivity()).trackEventWithCategory("ff_location_button", "ff_location_off", "Find Friends Location on/off button");
		}
		// If location is not currently shared, enable location sharing
		else {
			locationSharingButton.setSelected(true);
			
			SharedPreferences.Editor ed = mPrefs.edit();
    		ed.putBoolean("locationSharing", true);
    		ed.commit();
    		
    		ParseUser currentUser = ParseUser.getCurrentUser();
    		currentUser.put("locationSharing", true);
			currentUser.saveInBackground(new SaveCallback() {
				public void done(com.parse.ParseException e) {
					// Turning on starts beacon data and location updates only after the save
					// succeeds. A failed save leaves the preference true while nothing is started.
					if (e == null) {
						getFriendPermissions();
						
						LocationManager.getInstance(getActivity()).downloadBeaconDataAndTurnOn();
						
						LocationManager.getInstance(getActivity()).turnOnLocationManager();
					}
				}
			});
			
			Analytics.getInstance(getActivity()).trackEventWithCategory("ff_location_button", "ff_location_on", "Find Friends Location on/off button");
		}
		
		// Resets the button from the just-written preference, which matches the selection set
		// above.
		updateLocationSharingView();
		
		refreshData();
    }
    
    
    /**
     * Opens the messages screen for the static friendId and friendName, passing both users' ids
     * and names as arguments.
     */
    private void chat() {
    	FriendFinderMessagesFragment ffmf = new FriendFinderMessagesFragment();
		Bundle args = new Bundle();
		args.putString("profilePhotoID", profilePhotoID);
		args.putString("friendProfilePhotoID", friendId);
		args.putString("name", name);
		args.putString("friendName", friendName);
		ffmf.setArguments(args);
		parentActivity.changeFragment(ffmf);
    }
    
    
    /**
     * The button's selected state tracks whether the fragment is registered as a sensor listener.
     */
    private void compassChanged() {
    	
    	// If the compass is on, turn it off
		if (compassButton.isSelected()) {
			compassButton.setSelected(false);

			mSensorManager.unregisterListener(this);

		}
		// If the compass is off, start listening to orientation changes
		else {
			compassButton.setSelected(true);
			
			if (mSensorManager != null) {
				// Uses the orientation sensor at game rate, so readings arrive often while the
				// compass is on.
				mSensorManager.registerListener(this, 
	                    mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
	                    SensorManager.SENSOR_DELAY_GAME);
			}
		}
    }
	
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] of the orientation sensor is the azimuth in degrees. It is rounded to whole
		// degrees before use as the bearing.
		float degree = Math.round(event.values[0]);
		Log.d(TAG, "Degree ---------- " + degree);
		
		updateCamera(degree);
	}

	// Update view based on phone orientation (pretend its rotating the map).
		private void updateCamera(float bearing) {
		    // moveCamera, not animateCamera, so each frequent reading takes effect immediately.
		    // The target, zoom and tilt are copied from the current position.
		    CameraPosition oldPos = mMap.getCameraPosition();
		    CameraPosition pos = CameraPosition.builder(oldPos).bearing(bearing).build();
		    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
		}
	
	
	/**
	 * Required by SensorEventListener. Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {
	}
	
	
	@Override
    public void onDestroyView() {
		 super.onDestroyView();
		 // The compass ends with its button.
		 mSensorManager.unregisterListener(this);
		 
		if (messageHandler != null && messageRunnable != null) {
			messageHandler.removeMessages(0);
			messageHandler.removeCallbacks(messageRunnable);
		}
		// Nulling both fields stops the posting loop in messageRunnable and the re-checks in
		// onPause.
		messageRunnable = null;
		messageHandler = null;
		 
	     // Releases the view and the activity, so code that runs later skips its view updates.
	     parentView = null;
	     parentActivity = null;
	}
	
	@Override
    public void onDetach() {
        super.onDetach();

		  if (messageHandler != null && messageRunnable != null) {
				messageHandler.removeMessages(0);
				messageHandler.removeCallbacks(messageRunnable);
			}
			messageRunnable = null;
			messageHandler = null;
		  // Reset the support library's child fragment manager after detaching
		  try {
		      // Depends on Fragment having a private field with this name. If it is missing, the
		      // exception is rethrown unchecked and detaching fails.
		      Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
		      childFragmentManager.setAccessible(true);
		      // Setting it to null makes the next attach start with a fresh child manager.
		      childFragmentManager.set(this, null);

		  } catch (NoSuchFieldException e) {
		      throw new RuntimeException(e);
		  } catch (IllegalAccessException e) {
		      throw new RuntimeException(e);
		  }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (messageHandler != null && messageRunnable != null) {
			messageHandler.removeMessages(0);
			messageHandler.removeCallbacks(messageRunnable);
		}
		messageRunnable = null;
		messageHandler = null;
		
		// Closed after the polling stops. Receivers still registered until the lines below could
		// otherwise reach a closed Realm.
		realm.close();
		
		
		// Each receiver is unregistered once and its field set to null.
		if (locationReceiver != null) {
			getActivity().unregisterReceiver(locationReceiver);
			locationReceiver = null;
		}
		
		if (allowReceiver != null) {
			getActivity().unregisterReceiver(allowReceiver);
			allowReceiver = null;
		}
		
		if (messageReceiver != null) {
			getActivity().unregisterReceiver(messageReceiver);
			messageReceiver = null;
		}
		
		if (beaconLocationReceiver != null) {
			getActivity().unregisterReceiver(beaconLocationReceiver);
			beaconLocationReceiver = null;
		}
	}
    
    
    /**
     * On each location broadcast, waits 2 s and then reloads online friends. Intents without a
     * location extra are ignored.
     */
    public class LocationReceiver extends BroadcastReceiver{
        public static final String ACTION_RESP =
                      "com.quarotor.intent.action.LOCATION_RECEIVED";
        @Override
        public void onReceive(Context context, Intent intent) {
        	Bundle bundle = intent.getExtras();
        	if (bundle.get("location") != null) {
        		Location location = (Location)bundle.get("location");
        		Log.d(TAG, "Received location from broadcast: " + location);
        		
        		// A new Handler on the receiving thread delays the reload, so a burst of
        		// broadcasts schedules one reload each.
        		Handler handler = new Handler();
             	handler.postDelayed(new Runnable() {
                 	public void run() {
                 		getOnlineFriends();
                 	}
                }, 2000);	
        	}
        }
    }
    
    
    /**
     * Triggered by a permission push. It re-reads permissions, which also redraws the list and
     * markers.
     */
    public class AllowNotificationReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.d(TAG, "ALLOW NOTIFICATION RECEIVER");
        	getFriendPermissions();
        }
    }
    
    
    /**
     * Triggered by a message push. It fetches unseen messages at once instead of waiting for the
     * next poll.
     */
    public class MessageNotificationReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.d(TAG, "MESSAGE NOTIFICATION RECEIVER");
        	checkForMessages();
        }
    }
    
    
    
    
    /**
     * Same flow as LocationReceiver for beacon-derived locations: a 2 s delay, then an
     * online-friends reload.
     */
    public class BeaconLocationReceiver extends BroadcastReceiver{
        
    	public static final String ACTION_RESP =
                      "com.quarotor.intent.action.BEACON_LOCATION_RECEIVED";
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	Bundle bundle = intent.getExtras();
        	if (bundle.get("location") != null) {
        		Location location = (Location)bundle.get("location");
        		Log.d(TAG, "Received location from beacon broadcast: " + location);
        		
        		Handler handler = new Handler();
            	handler.postDelayed(new Runnable() {
                	public void run() {
                		getOnlineFriends();
                	}
               }, 2000);
        	}
        }
    }
}
