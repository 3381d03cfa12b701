/*
 * Lists the shows of the band whose id is in BandFragment.bandId, ordered so that shows starting
 * between 00:00 and 05:59 come after the later shows on the same date. For a band with exactly one
 * show it also offers buttons to add the show to the schedule or set an alert. loadData rebuilds
 * the list and buttons, runs from setUpViews, on any Realm change while resumed, and when the
 * static handler receives message 1. onDestroyView detaches drawables, the adapter and its views.
 */
package com.quarotor.events.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.special.ResideMenu.ResideMenu;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.adapter.BandScheduleAdapter;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.Artist;
import com.quarotor.events.model.Show;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BandScheduleFragment extends Fragment{
	
	private ListView listView;
	private BandScheduleAdapter bandScheduleAdapter;
	private View parentView;
	private ArrayList<Show> allShowsByDateArray = new ArrayList<>();
    private ResideMenu resideMenu;
    private Realm realm;
    private int numberOfShows = 0;

	private RealmResults<Show> shows;
	private Button setAlertButton;
	private Button addToScheduleButton;
	private FrameLayout setAlertButtonContainer;
	private FrameLayout addToScheduleButtonContainer;
	private LinearLayout buttonView;
	/**
	 * Static so that other code can post message 1 to make the current instance reload; each
	 * onCreateView replaces it.
	 */
	public static Handler handler;
	
	@Override
	public void onDestroyView() {	    
		super.onDestroyView();
	    // Detaches drawable callbacks and child views before the adapter and list are cleared and
	    // the references dropped.
	    unbindDrawables(listView);
	    listView.setAdapter(null);
	    listView.setOnItemClickListener(null);
	    parentView = null;
	    listView = null;
	    bandScheduleAdapter = null;
	    System.gc();
	}
	
	/**
	 * Walks the view tree depth-first. AdapterView children are left in place because AdapterView
	 * does not support removeAllViews.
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
	            if (!(view  instanceof AdapterView)) {
	            	((ViewGroup) view).removeAllViews();
	            }
	        }
	    }
	}

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    
	    realm = Realm.getDefaultInstance();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        parentView = inflater.inflate(R.layout.band_schedule, container, false);
        setUpViews();
        
        // Created after setUpViews has run, so a reload message finds the list and buttons already
        // set up.
        handler = new Handler() { 
	        @Override 
	        public void handleMessage(Message message) {
	        	switch(message.what) {
				case 1:
					loadData();
				}
	        }
        };
        
        return parentView;
    }
	

	/**
	 * Loads the band's shows in two groups: those whose timeStart does not begin "00" to "05",
	 * then those that do. Each group is sorted by date and then time, and the groups are joined in
	 * that order.
	 */
	private void loadData() {
		// Fill Array With Show Objects
		shows = realm.where(Show.class).equalTo("artistId", BandFragment.bandId).not().beginsWith("timeStart", "00").not().beginsWith("timeStart", "01").not().beginsWith("timeStart", "02").not().beginsWith("timeStart", "03").not().beginsWith("timeStart", "04").not().beginsWith("timeStart", "05").findAll();
		
		// We sort first by date, than by time afterwards
		String[] sortFields = {"dateStart", "timeStart"};
		boolean[] sortOrder = {true, true};
		shows.sort(sortFields, sortOrder);
		
		// Shows starting between 00:00 and 05:59
		RealmQuery<Show> exceptionShows = realm.where(Show.class);
		exceptionShows.equalTo("artistId", BandFragment.bandId);
		exceptionShows.beginGroup()
			.beginsWith("timeStart", "00").or()
			.beginsWith("timeStart", "01").or()
			.beginsWith("timeStart", "02").or()
			.beginsWith("timeStart", "03").or()
			.beginsWith("timeStart", "04").or()
			.beginsWith("timeStart", "05")
		.endGroup();
		
		RealmResults<Show> result = exceptionShows.findAll();
		result.sort(sortFields, sortOrder);

		// Cleared first so that each reload replaces the list rather than appending to it.
		allShowsByDateArray.clear();
		
		for (Show show : shows) {
			allShowsByDateArray.add(show);
		}
		
		for (Show show : result) {
			allShowsByDateArray.add(show);
		}
		
		// Sorts by date only, and Collections.sort is stable, so within one date the order built
		// above is kept. For example, shows dated the same day at 22:00, 01:00 and 20:00 end up as
		// 20:00, 22:00, 01:00.
		Collections.sort(allShowsByDateArray, new CustomComparator());
		
		
		numberOfShows = allShowsByDateArray.size();
		
		Artist artist = realm.where(Artist.class).equalTo("id", BandFragment.bandId).findFirst();
		// A missing artist gives the adapter a null image URL.
		String imageUrl = artist != null ? artist.getGenericImageURL() : null;

		// The adapter is null after onDestroyView, so a late reload only updates the count and
		// buttons.
		if (bandScheduleAdapter != null) {
			bandScheduleAdapter.setData(allShowsByDateArray, imageUrl);
			bandScheduleAdapter.notifyDataSetChanged();
		}
		
		addBandPhoto();
		
		updateButtons();
	}

	private void setUpViews() {
		MenuActivity parentActivity = (MenuActivity)getActivity();
		resideMenu = parentActivity.getResideMenu();
		
        listView = (ListView)parentView.findViewById(R.id.listView);
        bandScheduleAdapter = new BandScheduleAdapter(getActivity());
        listView.setAdapter(bandScheduleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});
        
        Typeface tf = Typeface.createFromAsset(parentView.getContext().getAssets(),"fonts/Tungsten_Book.otf");
        
        setAlertButton = (Button)parentView.findViewById(R.id.setAlertButton);
        addToScheduleButton = (Button)parentView.findViewById(R.id.addToScheduleButton);
        setAlertButtonContainer = (FrameLayout)parentView.findViewById(R.id.setAlertButtonContainer);
        addToScheduleButtonContainer = (FrameLayout)parentView.findViewById(R.id.addToScheduleButtonContainer);
        buttonView = (LinearLayout)parentView.findViewById(R.id.buttonView);
        
        setAlertButton.setTypeface(tf);
        addToScheduleButton.setTypeface(tf);

        // Runs last because updateButtons needs the buttons and containers found above.
        loadData();
    }
    
	private void addBandPhoto() {
		Artist artist = realm.where(Artist.class).equalTo("id", BandFragment.bandId).findFirst();
    }
	
	private void updateButtons() {
		// The button row appears only when the band has exactly one show; with zero or several
		// shows it is hidden.
		if (numberOfShows == 1) {
			buttonView.setVisibility(View.VISIBLE);
			final Show show = allShowsByDateArray.get(0);
			if (show.isAddedToSchedule()) {
				addToScheduleButton.setText("ADDED TO SCHEDULE");
				addToScheduleButtonContainer.setBackgroundColor(Color.rgb(137,137,137));
				addToScheduleButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Show.removeFromSchedule(show.getId(), getActivity());
						// Each click calls the Show helper and then re-runs updateButtons, which
						// swaps the label, the colour and the listener to the opposite state.
						updateButtons();
					}
				});
			} else {
				addToScheduleButton.setText("ADD TO SCHEDULE");
				addToScheduleButtonContainer.setBackgroundColor(getResources().getColor(R.color.highlight_color2));
				addToScheduleButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Show.addToSchedule(show.getId(), getActivity());
						updateButtons();
					}
				});
			}
			
			if (show.isAlertSet()) {
				setAlertButton.setText("ALERT SET");
				setAlertButtonContainer.setBackgroundColor(Color.rgb(137,137,137));
				setAlertButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Show.removeAlert(show.getId(), getActivity());
						updateButtons();
					}
				});
			} else {
				setAlertButton.setText("SET ALERT");
				setAlertButtonContainer.setBackgroundColor(getResources().getColor(R.color.highlight_color1));
				setAlertButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.set_alert);
                        CharSequence[] items = new CharSequence[] {"5 minutes", "10 minutes", "15 minutes", "30 minutes", "60 minutes"};
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int minutes=0;
                                
                                // Maps the picked row to minutes, so row 2 gives 15; an unexpected
                                // index leaves minutes at 0.
                                switch (which) {
                                case 0: minutes = 5;
                                        break;
                                case 1: minutes = 10;
                                        break;
                                case 2: minutes = 15;
                                        break;
                                case 3: minutes = 30;
                                        break;
                                case 4: minutes = 60;
                                        break;
                                }
                                
                                Show.setAlert(show.getId(), minutes, getActivity());
                                updateButtons();

                            }
                        };
                        builder.setItems(items, listener);
                        AlertDialog dialog = builder.create();
                        dialog.show();
					}
				});
			}
		} else {
			buttonView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Logs a screen name built from the band title, such as "<title> Schedule Screen".
        Analytics.getInstance(getActivity()).trackScreenWithName(BandFragment.bandTitle + " Schedule Screen");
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

	/**
	 * Declared after the methods but initialised with the instance, so it exists before onResume
	 * registers it.
	 */
	private RealmChangeListener realmListener = new RealmChangeListener() {
		@Override
		public void onChange() {
			loadData();
		}
	};

	/**
	 * Compares only dateStart; shows on the same date compare equal, which relies on the stable
	 * sort to keep the order set in loadData.
	 */
	public class CustomComparator implements Comparator<Show> {
        @Override
        public int compare(Show o1, Show o2) {
            return o1.getDateStart().compareTo(o2.getDateStart());
        }
    }

}
