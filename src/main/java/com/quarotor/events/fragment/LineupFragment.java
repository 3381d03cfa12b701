/*
 * Shows the lineup in one of three list modes picked by the top buttons: artists A to Z, shows
 * grouped by date ("When") and shows grouped by venue ("Where"). Every query runs on a Realm
 * opened in onAttach. loadData re-queries for the selected mode and hands the results to that
 * mode's adapter. It runs on a mode switch, on any Realm change while the fragment is resumed, and
 * on a message with what 1 sent to the static handler. In the When and Where modes it also
 * rebuilds a horizontal row of sub-navigation buttons, one per date or venue, whose clicks jump
 * the list to a section and whose highlight follows the sticky list header. The chosen mode and
 * sub-button are kept in static fields of LineupMyScheduleFragment, so a new instance restores
 * them in setUpViews.
 */
package com.quarotor.events.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.special.ResideMenu.ResideMenu;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.adapter.LineupAdapter;
import com.quarotor.events.adapter.LineupWhenWhereAdapter;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.Artist;
import com.quarotor.events.model.LineupPromo;
import com.quarotor.events.model.Show;
import com.quarotor.events.model.Sponsorship;
import com.quarotor.events.model.WebService;
import com.quarotor.events.utility.Utility;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class LineupFragment extends Fragment {
    /**
     * Orders shows by the raw dateStart string alone, so the comparison is lexical; with the
     * yyyy-MM-dd form parsed in loadData this matches calendar order. Shows on the same date
     * compare as 0, and Collections.sort is stable, so within one date the order in which shows
     * were added is kept.
     */
    public class CustomComparator implements Comparator<Show> {
        @Override
        public int compare(Show o1, Show o2) {

            return o1.getDateStart().compareTo(o2.getDateStart());
        }
    };

    /**
     * Static so other code can post a message with what 1 to reload the lineup; it is replaced in
     * each onCreateView and set to null in onDestroyView, so a sender reaching it after the view
     * is gone finds null.
     */
    public static Handler handler;
    /**
     * Sponsor chosen for the "a-z" location on each A-Z reload; when non-null it takes list row 0,
     * which shifts artist rows by one in the click handler.
     */
    private Sponsorship sponsorship;
    private View parentView;
    private StickyListHeadersListView listView;
    private Button aToZButton;
    private Button whenButton;
    private Button whereButton;
    private View whenSeparatorView;
    private View whereSeparatorView;
    private ImageButton searchButton;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout navView;
    private LinearLayout subNavView;
    private LinearLayout subNavButtonsView;
    private HorizontalScrollView horizontalScrollView;
    /**
     * Opened in onAttach and closed in onDestroy, so it outlives the view; every query in this
     * fragment runs on it.
     */
    private Realm realm;
    private RealmResults<Artist> artists;
    private RealmResults<Show> shows;
    private RealmResults<LineupPromo> lineupPromos;
    private LineupAdapter lineupAdapter;
    private LineupWhenWhereAdapter whenWhereAdapter;
    /**
     * Raw dateStart values, one per distinct day among the regular When shows, parallel by index
     * to whenButtonArray and to the sub-nav buttons; section jumps query Realm with these exact
     * values.
     */
    private ArrayList<String> whenArray = new ArrayList<String>();
    /**
     * Button labels for When mode: weekday name, a newline, then month and day; the newline is
     * what addSubNavButtons and both state updaters split on.
     */
    private ArrayList<String> whenButtonArray = new ArrayList<String>();
    /**
     * Distinct venue titles in sorted order, one per Where button.
     */
    private ArrayList<String> whereButtonArray = new ArrayList<String>();
    /**
     * Sub-nav buttons in display order, button i carrying tag i; the state updaters index it up to
     * the size of whenArray or whereButtonArray, so it must be at least that long.
     */
    private ArrayList<Button> subNavButtonArray = new ArrayList<Button>();
    /**
     * Every show for When mode, the 00 to 05 start times included, sorted by date; in When mode a
     * tapped list position indexes this list.
     */
    private ArrayList<Show> allShowsByDateArray = new ArrayList<Show>();
    /**
     * Index of the highlighted sub-nav button, written by both state updaters.
     */
    private int currentSection = 0;
    /**
     * Section last handled by the sticky-header listener; when it differs from currentSection the
     * button row scrolls one step and this is brought up to date.
     */
    private int newSection = 0;
    /**
     * Last horizontal offset seen by the scroll listener, used to ignore callbacks where the row
     * did not move.
     */
    private int currentScrollX = 0;
    /**
     * Mode index: 0 for A-Z, 1 for When, 2 for Where, read from LineupMyScheduleFragment in
     * setUpViews.
     */
    private int selectedIndex = 0;
    private int selectedWhenIndex = 0;
    private int selectedWhereIndex = 0;
    /**
     * Sections 0 to maxSubButtons - 1 (0 to 3) scroll the button row left when reached from the
     * sticky header; higher sections scroll it right.
     */
    private int maxSubButtons = 4;
    private ResideMenu resideMenu;
    private boolean hideWhereTab = false;

    /**
     * Registered only between onResume and onPause, so Realm writes reload the list only while the
     * fragment is resumed.
     */
    private RealmChangeListener realmListener = new RealmChangeListener() {
        @Override
        public void onChange() {
            loadData();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unbindDrawables(listView);
        listView.setAdapter(null);
        listView.setOnItemClickListener(null);
        listView.setOnStickyHeaderChangedListener(null);
        mSwipeRefreshLayout.setOnRefreshListener(null);

        parentView = null;
        listView = null;
        lineupAdapter = null;
        whenWhereAdapter = null;
        handler = null;
        System.gc();
    }

    /**
     * Walks the tree depth first, clearing each background's drawable callback and emptying every
     * ViewGroup once its children are done. AdapterView subclasses are not emptied because
     * AdapterView throws UnsupportedOperationException from removeAllViews; a null view returns at
     * once.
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
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        realm = Realm.getDefaultInstance();
    }

    /**
     * Unlocks orientation for this screen. setUpViews restores the saved mode and loads data
     * before the handler is created, so that first load never depends on a message.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        parentView = inflater.inflate(R.layout.lineup, container, false);

        setUpViews();

        // Only what == 1 acts, reloading the current mode; every other message is ignored.
        handler = new Handler() {
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 1:
                        loadData();
                        break;
                    default:
                        break;
                }
            }
        };

        return parentView;
    }

    /**
     * Refreshes whichever mode is selected. A branch is skipped while its adapter is still null,
     * so a call before showAtoZ or showWhenWhere only refetches promos. Adapters are kept once
     * made, so after switching from A-Z to When both exist and the selected button decides which
     * branch runs.
     */
    private void loadData() {
        // Stops the pull-to-refresh spinner on every reload, whatever started it.
        if(mSwipeRefreshLayout != null) {
            //Refresh our swipe control
            mSwipeRefreshLayout.setRefreshing(false);
        }

        //Fetch our lineup promo data
        lineupPromos = realm.where(LineupPromo.class).findAll();

        if (lineupAdapter != null) {
            if (aToZButton.isSelected() == true) {
                artists = realm.where(Artist.class).findAll();
                // A sponsor is picked again on every reload, and each pick records an impression
                // and an analytics event.
                sponsorship = Utility.chooseRandomSponsorForLocation("a-z", realm);

                /* Sponsorship Impression Tracking */
                if (sponsorship != null) {
                    // An empty impression string means no impression request; the analytics event
                    // is still sent.
                    if (sponsorship.getImpression().equals("") == false) {
                        WebService.getInstance(getActivity()).sponsorshipImpression(sponsorship.getImpression());
                    }
                    /* Analytics Tracking */
                    Analytics.getInstance(getActivity()).trackEventWithCategory("sponsor_views", "lineup_graphic_view", sponsorship.getName());
                    /* End Analytics Tracking */
                }

                // Sorts ascending by alphabet, then by title, so artists sharing an alphabet value
                // are ordered by title.
                String[] sortNames = new String[2];
                sortNames[0] = "alphabet";
                sortNames[1] = "title";
                boolean[] sortOrder = new boolean[2];
                sortOrder[0] = true;
                sortOrder[1] = true;
                artists.sort(sortNames, sortOrder);

                if (mSwipeRefreshLayout != null) {
                    //reset the top margin
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
                    // A zero margin undoes the negative margin the When/Where branches set when
                    // their sub-nav is hidden.
                    params.topMargin = 0;
                    mSwipeRefreshLayout.setLayoutParams(params);
                    mSwipeRefreshLayout.bringToFront();
                }

                lineupAdapter.setData(artists, sponsorship);
                lineupAdapter.notifyDataSetChanged();
            }
        }

        if (whenWhereAdapter != null) {
            // When and Where share one adapter field; the selected button decides which query
            // fills it.
            if (whenButton.isSelected() == true || whereButton.isSelected() == true) {
                if (whenButton.isSelected() == true) {
                    // Leaves out shows whose timeStart begins with 00 to 05 and sorts the rest by
                    // date, then time; the early-morning shows are queried separately below.
                    shows = realm.where(Show.class)
                            .not().beginsWith("timeStart", "00")
                            .not().beginsWith("timeStart", "01")
                            .not().beginsWith("timeStart", "02")
                            .not().beginsWith("timeStart", "03")
                            .not().beginsWith("timeStart", "04")
                            .not().beginsWith("timeStart", "05").findAll();
                    shows.sort(
                            new String[]{"dateStart", "timeStart"},
                            new boolean[]{true, true}
                    );

                    /* Sort our exception shows */
                    RealmResults<Show> exceptionShows = realm.where(Show.class)
                            .beginsWith("timeStart", "00").or()
                            .beginsWith("timeStart", "01").or()
                            .beginsWith("timeStart", "02").or()
                            .beginsWith("timeStart", "03").or()
                            .beginsWith("timeStart", "04").or()
                            .beginsWith("timeStart", "05").findAll();
                    exceptionShows.sort(
                            new String[]{"dateStart", "timeStart"},
                            new boolean[]{true, true}
                    );

                    // The sub-nav row is shown only when the regular query has results, even if
                    // early-morning shows exist.
                    if (shows.size() > 0) {
                        subNavView.setVisibility(View.VISIBLE);

                        if(mSwipeRefreshLayout != null) {
                            //reset the top margin
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
                            params.topMargin = 0;
                            mSwipeRefreshLayout.setLayoutParams(params);
                            mSwipeRefreshLayout.bringToFront();
                        }
                    } else {
                        subNavView.setVisibility(View.GONE);

                        if(mSwipeRefreshLayout != null) {
                            //pull the list up over the hidden sub nav
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
                            // Converts -36.83 dp to pixels; the negative top margin slides the
                            // list up into the space of the hidden sub-nav, and navView is raised
                            // so it still draws above the list.
                            params.topMargin = Utility.pixelsFromDP(getActivity(), -36.83f);
                            mSwipeRefreshLayout.setLayoutParams(params);
                            navView.bringToFront();
                        }
                    }

                    /* Clear our allShows array before refilling it */
                    allShowsByDateArray.clear();
                    // Regular shows go in first, then early-morning ones; the stable date sort
                    // keeps that order within each date, so a show starting 01:30 follows the
                    // 22:00 show with the same dateStart.
                    for (Show show : shows) {
                        allShowsByDateArray.add(show);
                    }

                    for (Show show : exceptionShows) {
                        allShowsByDateArray.add(show);
                    }

                    Collections.sort(allShowsByDateArray, new CustomComparator());

                    /* Assign our new sorted array of Show objects */
                    whenWhereAdapter.setData(allShowsByDateArray, lineupPromos);

                    // dateFormatTo yields a weekday name, a newline, then abbreviated month and
                    // day; the newline later splits each button into two text lines.
                    SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat dateFormatTo = new SimpleDateFormat("EEEE\nMMM d");

                    // Consecutive shows with the same formatted day collapse into one button; this
                    // finds every distinct day because shows is sorted by date.
                    String previousDate = "";

                    whenButtonArray = new ArrayList<String>();
                    whenArray = new ArrayList<String>();

                    // Only the regular shows produce buttons, so a date whose shows all start
                    // between 00 and 05 has rows in the list but no When button.
                    for(int i=0;i<shows.size();i++) {
                        Show show = shows.get(i);
                        Date date = new Date();
                        // On a parse failure date keeps the current time from new Date(), so that
                        // show is grouped and labelled under today.
                        try {
                            date = dateFormatFrom.parse(show.getDateStart());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        String newDate = dateFormatTo.format(date);
                        // Example: shows dated A, A, B give whenArray [A, B] and two labels.
                        if(newDate.equals(previousDate) == false) {
                            whenArray.add(show.getDateStart());
                            whenButtonArray.add(newDate);
                            previousDate = newDate;
                        }
                    }
                } else if (whereButton.isSelected() == true) {
                    // Sorted by venue, artist, then time, so each venue's shows are contiguous,
                    // matching the grouping that section jumps count.
                    shows = realm.where(Show.class).findAll();
                    shows.sort(
                            new String[]{"venueTitle","artistTitle", "timeStart"},
                            new boolean[]{true, true, true}
                    );

                    if (shows.size() > 0) {
                        subNavView.setVisibility(View.VISIBLE);

                        if(mSwipeRefreshLayout != null) {
                            //reset the top margin
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
                            params.topMargin = 0;
                            mSwipeRefreshLayout.setLayoutParams(params);
                            mSwipeRefreshLayout.bringToFront();
                        }
                    } else {
                        subNavView.setVisibility(View.GONE);

                        if(mSwipeRefreshLayout != null) {
                            //pull the list up over the hidden sub nav
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
                            params.topMargin = Utility.pixelsFromDP(getActivity(), -36.83f);
                            mSwipeRefreshLayout.setLayoutParams(params);
                            navView.bringToFront();
                        }
                    }

                    /* Assign our new sorted array of Show objects */
                    whenWhereAdapter.setData(shows, lineupPromos);

                    // Comparing only with the previous title finds every distinct venue because
                    // shows is sorted by venueTitle; venues X, X, Y give [X, Y].
                    String previousLocation = "";

                    whereButtonArray = new ArrayList<String>();

                    /* Collect the distinct venue titles into whereButtonArray */
                    for (int i = 0; i < shows.size(); i++) {
                        Show show = shows.get(i);
                        if (null != show) {
                            String newLocation = show.getVenueTitle();
                            if (newLocation.equals(previousLocation) == false) {
                                whereButtonArray.add(newLocation);
                                previousLocation = newLocation;
                            }
                        }
                    }
                }

                // The buttons are rebuilt from the arrays just filled, which also moves the
                // highlight back to the first button.
                whenWhereAdapter.notifyDataSetChanged();
                addSubNavButtons();
            }
        }

    }

    /**
     * Binds views, installs listeners and restores the last mode. The restore runs after listView
     * and the sub-nav views are bound, because showAtoZ, showWhenWhere and jumpToSection use them,
     * but before the mode buttons get their click listeners.
     */
    private void setUpViews() {
        // The host is cast to MenuActivity; any other host activity makes this throw
        // ClassCastException.
        final MenuActivity parentActivity = (MenuActivity) getActivity();

        parentActivity.changeTitle("Lineup");

        //Set Typeface for the fancy buttons
        Typeface tf = Typeface.createFromAsset(parentActivity.getAssets(), "fonts/Tungsten_Book.otf");
        aToZButton = (Button) parentView.findViewById(R.id.aToZButton);
        aToZButton.setTypeface(tf);
        aToZButton.setSelected(true);
        whenButton = (Button) parentView.findViewById(R.id.whenButton);
        whenButton.setTypeface(tf);
        whereButton = (Button) parentView.findViewById(R.id.whereButton);
        whereButton.setTypeface(tf);
        whenSeparatorView = parentView.findViewById(R.id.whenSeparatorView);
        whereSeparatorView = parentView.findViewById(R.id.whereSeparatorView);

        searchButton = (ImageButton) parentView.findViewById(R.id.searchButton);
        leftButton = (ImageButton) parentView.findViewById(R.id.leftArrow);
        rightButton = (ImageButton) parentView.findViewById(R.id.rightArrow);
        horizontalScrollView = (HorizontalScrollView) parentView.findViewById(R.id.horizontalScrollView);

        // Hiding uses alpha only, so the Where button and both separators keep their space in the
        // layout.
        hideWhereTab = getResources().getBoolean(R.bool.hide_where_tab);
        if (hideWhereTab) {
            whereButton.setAlpha(0.0f);
            whenSeparatorView.setAlpha(0.0f);
            whereSeparatorView.setAlpha(0.0f);
        }

        // Lookup the swipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) parentView.findViewById(R.id.activity_main_swipe_refresh_layout);

        // Setup refresh listener which triggers new data loading
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only starts the download; the spinner stops when loadData next runs.
                WebService.getInstance(getActivity()).downloadAndImportLineupData();
            }
        });

        // Init sticky headers list view
        listView = (StickyListHeadersListView) parentView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (aToZButton.isSelected() == true && artists != null && artists.size() > 0) {
                    // The sponsor row opens its click-through only when that link is non-empty.
                    if (position == 0 && sponsorship != null) {

                        if (sponsorship.getClickThru().equals("") == false) {
                            Utility.deepLink(sponsorship.getClickThru(), sponsorship.getName(), parentActivity, realm);
                        }

                    } else {
                        if(sponsorship!=null) {
                            // Example: with a sponsor shown, tapped row 3 opens artists.get(2).
                            position = position - 1;
                        }

                        Artist artist = artists.get(position);

                        // Opens the artist page, passing the id and title under "bandId" and
                        // "bandTitle".
                        BandFragment bf = new BandFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("bandId", artist.getId());
                        bundle.putString("bandTitle", artist.getTitle());
                        bf.setArguments(bundle);
                        parentActivity.changeFragment(bf);
                    }
                } else if ((whenButton.isSelected() == true || whereButton.isSelected() == true) && shows != null && shows.size() > 0) {
                    Show show;
                    if (whenButton.isSelected() == true) {
                        // allShowsByDateArray holds the early-morning shows too, the same list
                        // given to the When adapter.
                        show = allShowsByDateArray.get(position);
                    } else {
                        show = shows.get(position);
                    }

                    // Uses the show's artist, so every show of one artist opens the same page.
                    BandFragment bf = new BandFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("bandId", show.getArtistId());
                    bundle.putString("bandTitle", show.getArtistTitle());
                    bf.setArguments(bundle);
                    parentActivity.changeFragment(bf);
                } else if (lineupPromos != null && lineupPromos.size() > (position - 1) && position > 0) {
                    LineupPromo lineupPromo = lineupPromos.get(position - 1);

                    // Clicked on a lineup promo, display it
                    LineupPromo.deepLink(lineupPromo.getUrl(), lineupPromo, parentActivity, realm);
                }
            }
        });
        listView.setOnStickyHeaderChangedListener(new StickyListHeadersListView.OnStickyHeaderChangedListener() {
            // Acts only in When or Where mode: the item under the sticky header picks the
            // highlighted button, and a change of section scrolls the button row one step.
            public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
                if (aToZButton.isSelected() == false) {
                    //sticky item changed so update the sub nav buttons

                    Show show = (Show) l.getItemAtPosition(itemPosition);
                    if (show != null) {
                        updateSubNavButtonStates(show);
                    }

                    // Example: moving from section 3 to 4 makes currentSection 4, above 3, so the
                    // row scrolls right by one button width if it can.
                    if (newSection != currentSection) {
                        //we've only changed sections
                        if (currentSection > (maxSubButtons - 1)) {
                            if (horizontalScrollView.canScrollHorizontally(1) == true) {
                                //Scroll right
                                scrollRight();
                            }
                        } else if (currentSection <= (maxSubButtons - 1)) {
                            if (horizontalScrollView.canScrollHorizontally(-1) == true) {
                                //Scroll left
                                scrollLeft();
                            }
                        }

                        //Update the new section
                        newSection = currentSection;
                    }
                }
            }
        });

        //Init views
        navView = (LinearLayout) parentView.findViewById(R.id.navView);
        subNavView = (LinearLayout) parentView.findViewById(R.id.subNavView);
        subNavButtonsView = (LinearLayout) parentView.findViewById(R.id.subNavButtonsView);

        // Mode and sub-button indices come from static fields of LineupMyScheduleFragment, which
        // outlive this instance.
        selectedIndex = LineupMyScheduleFragment.lineupSelectedIndex;
        selectedWhenIndex = LineupMyScheduleFragment.lineupSelectedWhenIndex;
        selectedWhereIndex = LineupMyScheduleFragment.lineupSelectedWhereIndex;

        if (selectedIndex == 0) {
            aToZButton.setSelected(true);
            whenButton.setSelected(false);
            whereButton.setSelected(false);
            showAtoZ();
        } else if (selectedIndex == 1) {
            whenButton.setSelected(true);
            aToZButton.setSelected(false);
            whereButton.setSelected(false);
            showWhenWhere();

            // The saved index is checked against the buttons loadData just built, since the data
            // may now have fewer sections than when it was saved.
            if (selectedWhenIndex < subNavButtonArray.size()) {
                Button subButton = subNavButtonArray.get(selectedWhenIndex);
                jumpToSection(subButton);
            }
        } else if (selectedIndex == 2) {
            whereButton.setSelected(true);
            aToZButton.setSelected(false);
            whenButton.setSelected(false);
            showWhenWhere();

            if (selectedWhereIndex < subNavButtonArray.size()) {
                Button subButton = subNavButtonArray.get(selectedWhereIndex);
                jumpToSection(subButton);
            }
        }

        //Clicked on the AtoZ button
        aToZButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each mode click stores its index so a recreated fragment reopens in the same
                // mode.
                LineupMyScheduleFragment.lineupSelectedIndex = 0;
                aToZButton.setSelected(true);
                whenButton.setSelected(false);
                whereButton.setSelected(false);
                showAtoZ();
            }
        });

        //Clicked on When button
        whenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LineupMyScheduleFragment.lineupSelectedIndex = 1;
                whenButton.setSelected(true);
                aToZButton.setSelected(false);
                whereButton.setSelected(false);
                showWhenWhere();
            }
        });

        //Clicked on Where button
        whereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LineupMyScheduleFragment.lineupSelectedIndex = 2;
                whereButton.setSelected(true);
                aToZButton.setSelected(false);
                whenButton.setSelected(false);
                showWhenWhere();
            }
        });

        //Open search
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentActivity.goToSearch();
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollLeft();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollRight();
            }
        });

        if (horizontalScrollView != null) {
            // Each change to a new offset posts its own check 200 ms later, once smooth scrolling
            // has had time to move on, to set which arrows show.
            horizontalScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {

                    int scrollX = horizontalScrollView.getScrollX();

                    if (scrollX != currentScrollX) {
                        Handler handler = new Handler();
                        // canScrollHorizontally(1) means content remains to the right and (-1) to
                        // the left; the four cases show only the arrows that lead somewhere.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //Scrolling
                                if (horizontalScrollView.canScrollHorizontally(1) == true && horizontalScrollView.canScrollHorizontally(-1) == false) {
                                    //Right scrolling is available only
                                    leftButton.setVisibility(View.GONE);
                                    rightButton.setVisibility(View.VISIBLE);
                                } else if (horizontalScrollView.canScrollHorizontally(-1) == true && horizontalScrollView.canScrollHorizontally(1) == false) {
                                    //We reached the end, now we can only scroll left
                                    leftButton.setVisibility(View.VISIBLE);
                                    rightButton.setVisibility(View.GONE);
                                } else if (horizontalScrollView.canScrollHorizontally(1) == true && horizontalScrollView.canScrollHorizontally(-1) == true) {
                                    //We can scroll both ways
                                    leftButton.setVisibility(View.VISIBLE);
                                    rightButton.setVisibility(View.VISIBLE);
                                } else {
                                    //We can't scroll at all
                                    leftButton.setVisibility(View.GONE);
                                    rightButton.setVisibility(View.GONE);
                                }

                            }
                        }, 200); //last parameter is the delay-time in milisec.

                        // Updated at once rather than in the delayed task, so further callbacks at
                        // the same offset post nothing.
                        currentScrollX = scrollX;
                    }
                }
            });
        }
    }

    /**
     * Steps by the first button's width, so with buttons of different widths a step need not land
     * on a button edge; nothing happens while there are no buttons.
     */
    private void scrollLeft() {
        if (subNavButtonArray.size() > 0) {
            horizontalScrollView.smoothScrollBy(-subNavButtonArray.get(0).getWidth(), 0);
        }
    }

    private void scrollRight() {
        if (subNavButtonArray.size() > 0) {
            horizontalScrollView.smoothScrollBy(subNavButtonArray.get(0).getWidth(), 0);
        }
    }

    /**
     * Finds a section's first row by counting the shows in every earlier section, one Realm query
     * per section. Example: tag 2, with 3 shows on the first date and 5 on the second, selects row
     * 8. The When count takes every show of a date, early-morning ones included, matching the
     * grouping of allShowsByDateArray.
     */
    private void jumpToSection(final Button subButton) {
        int rowCount = 0;

        for (int w = 0; w < Integer.valueOf(subButton.getTag().toString()); w++) {
            if (whenButton.isSelected() == true) {
                RealmResults<Show> whenShows = realm.where(Show.class).equalTo("dateStart", whenArray.get(w)).findAll();
                rowCount = rowCount + whenShows.size();
            } else if (whereButton.isSelected() == true) {
                RealmResults<Show> whereShows = realm.where(Show.class).equalTo("venueTitle", whereButtonArray.get(w)).findAll();
                rowCount = rowCount + whereShows.size();
            }
        }

        listView.setSelection(rowCount);

        // The highlight is set 200 ms later, after the list has moved, and by button identity
        // rather than by the show under the header.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //Update our button states
                updateSubNavButtonStates(subButton);
            }
        }, 200); //last parameter is the delay-time in milisec.
    }

    /**
     * Builds a fresh adapter each time; loadData fills it because aToZButton is already selected,
     * and the sub-nav row is hidden since A-Z has no sections.
     */
    private void showAtoZ() {
        //Set Adapter
        lineupAdapter = new LineupAdapter(getActivity().getApplicationContext());
        listView.setAdapter(lineupAdapter);

        loadData();

        subNavView.setVisibility(View.GONE);

        Analytics.getInstance(getActivity()).trackScreenWithName("A-Z Screen");
    }

    /**
     * Builds a new adapter in WHEN or WHERE form per call, then loads it; loadData already
     * rebuilds the button row, so the call after it builds the row again from the same arrays.
     */
    private void showWhenWhere() {
        if (whenButton.isSelected() == true) {
            Analytics.getInstance(getActivity()).trackScreenWithName("When Screen");
            whenWhereAdapter = new LineupWhenWhereAdapter(getActivity(), LineupWhenWhereAdapter.dataType.WHEN);
        } else if (whereButton.isSelected() == true) {
            Analytics.getInstance(getActivity()).trackScreenWithName("Where Screen");
            whenWhereAdapter = new LineupWhenWhereAdapter(getActivity(), LineupWhenWhereAdapter.dataType.WHERE);
        }

        //Set Adapter
        listView.setAdapter(whenWhereAdapter);

        loadData();
        addSubNavButtons();
    }

    /**
     * Rebuilds the row from whenButtonArray or whereButtonArray, giving button i tag i; dividers
     * go only between buttons, so n buttons get n - 1 dividers, and the first button starts
     * highlighted. With neither When nor Where selected the row and subNavButtonArray end up
     * empty.
     */
    private void addSubNavButtons() {
        //Add sub nav buttons
        final LinearLayout subNavButtonsView = (LinearLayout) parentView.findViewById(R.id.subNavButtonsView);
        subNavButtonsView.removeAllViews();

        ArrayList<String> whenWhereButtonArray = new ArrayList<String>();
        subNavButtonArray.clear();

        if (whenButton.isSelected()) {
            whenWhereButtonArray = whenButtonArray;
        } else if (whereButton.isSelected() == true) {
            whenWhereButtonArray = whereButtonArray;
        }

        for (int i = 0; i < whenWhereButtonArray.size(); i++) {
            final Button subButton = new Button(parentView.getContext());

            subButton.setBackgroundResource(R.drawable.button_sub_selector);
            subButton.setTextColor(getResources().getColor(R.color.button_sub_selector_text));
            subButton.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));

            subButton.setPadding(Utility.pixelsFromDP(getActivity(), 16.5f), 0, Utility.pixelsFromDP(getActivity(), 16.5f), 0);

            final MenuActivity parentActivity = (MenuActivity) getActivity();

            //Set Typeface for the buttons
            Typeface tf = Typeface.createFromAsset(parentActivity.getAssets(), "fonts/Tungsten_Book.otf");
            subButton.setTypeface(tf);
            subButton.setTextSize(17.0f);

            // The tag is the section index that click handling turns back into a row count.
            subButton.setTag(i);
            // Counts rows of earlier sections the same way jumpToSection does, then highlights
            // this button 200 ms later.
            subButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int rowCount = 0;

                    for (int w = 0; w < Integer.valueOf(subButton.getTag().toString()); w++) {
                        if (whenButton.isSelected() == true) {
                            RealmResults<Show> whenShows = realm.where(Show.class).equalTo("dateStart", whenArray.get(w)).findAll();
                            rowCount = rowCount + whenShows.size();
                        } else if (whereButton.isSelected() == true) {
                            RealmResults<Show> whereShows = realm.where(Show.class).equalTo("venueTitle", whereButtonArray.get(w)).findAll();
                            rowCount = rowCount + whereShows.size();
                        }
                    }

                    listView.setSelection(rowCount);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //Update our button states
                            updateSubNavButtonStates(subButton);
                        }
                    }, 200); //last parameter is the delay-time in milisec.
                }
            });
            subNavButtonsView.addView(subButton);

            if (whenButton.isSelected()) {
                // A label that does not split into exactly two parts gets no text.
                String[] separated = whenWhereButtonArray.get(i).split("\n");

                if (separated.length == 2) { // Day name and date
                    if (i == 0) {
                        subButton.setSelected(true);
                        subButton.setTextColor(Color.parseColor("#ffffff"));
                        subButton.setText(Html.fromHtml(separated[0].toUpperCase() + "<br ><small>" + separated[1].toUpperCase() + "</small>"));
                    } else {
                        subButton.setText(Html.fromHtml(separated[0].toUpperCase() + "<br ><font color='#a3a3a3'><small>" + separated[1].toUpperCase() + "</small></font>"));
                    }
                }

            } else if (whereButton.isSelected()) {
                if (i == 0) {
                    subButton.setSelected(true);
                    subButton.setTextColor(Color.parseColor("#ffffff"));
                    subButton.setText(whenWhereButtonArray.get(i).toUpperCase());
                } else {
                    subButton.setText(whenWhereButtonArray.get(i).toUpperCase());
                }
            }

            // Each divider is a 0.166 dp by 25.5 dp line at half opacity, padded 9.83 dp from the
            // top inside its own RelativeLayout.
            if (i != whenWhereButtonArray.size() - 1) {
                View dividerLine = new View(parentView.getContext());

                RelativeLayout rl = new RelativeLayout(parentView.getContext());

                // this returns a LayoutParams instance, which can be treated as the parent's LayoutParams
                RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lay.addRule(RelativeLayout.CENTER_VERTICAL);
                rl.setLayoutParams(lay);

                rl.setPadding(0, Utility.pixelsFromDP(getActivity(), 9.83f), 0, 0);

                dividerLine.setLayoutParams(new RelativeLayout.LayoutParams(Utility.pixelsFromDP(getActivity(), 0.166f), Utility.pixelsFromDP(getActivity(), 25.5f)));
                dividerLine.setAlpha(0.5f);

                // Resources need the fragment attached, so the colour is set only while it is.
                if(isAdded()) {
                    dividerLine.setBackgroundColor(getResources().getColor(R.color.light_gray));
                }

                rl.addView(dividerLine);

                subNavButtonsView.addView(rl);
            }

            /* Add the buttons to a button array */
            subNavButtonArray.add(subButton);
        }

        // After 100 ms, once the new buttons have had time to be measured, the right arrow is
        // shown if the row is wider than the scroll view, otherwise both arrows are hidden; the
        // left arrow is left as it was in the first case.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (subNavButtonsView.getWidth() > horizontalScrollView.getMeasuredWidth()) {
                    //Right scrolling is available only
                    rightButton.setVisibility(View.VISIBLE);
                } else {
                    leftButton.setVisibility(View.GONE);
                    rightButton.setVisibility(View.GONE);
                }
            }
        }, 100); //last parameter is the delay-time in milisec.
    }

    /**
     * Highlights the button whose section holds the given show, sets currentSection and saves the
     * index for restoring. In When mode every label is rewritten so only the selected one has the
     * white style. In Where mode only selection and colour change, and a show without a venue
     * resets colours but leaves the selection as it was.
     */
    private void updateSubNavButtonStates(Show show) {
        if (whenButton.isSelected() == true) {
            for (int i = 0; i < whenArray.size(); i++) {
                /* Current Button State */
                Button subButton = subNavButtonArray.get(i);
                subButton.setTextColor(getResources().getColor(R.color.button_sub_selector_text));

                /* Days */
                String btnTitle = whenButtonArray.get(i);
                // Labels come from the "EEEE\nMMM d" format, so each has one newline; a label
                // without one would make separated[1] throw ArrayIndexOutOfBoundsException.
                String[] separated = btnTitle.split("\n");

                /* Check Days */
                if (whenArray.get(i).equals(show.getDateStart())) {
                    currentSection = i;
                    subButton.setSelected(true);
                    subButton.setTextColor(Color.parseColor("#ffffff"));
                    subButton.setText(Html.fromHtml(separated[0].toUpperCase() + "<br ><small>" + separated[1].toUpperCase() + "</small>"));

                    /* Assign our current selection index */
                    LineupMyScheduleFragment.lineupSelectedWhenIndex = Integer.parseInt(subButton.getTag().toString());
                } else {
                    subButton.setSelected(false);
                    subButton.setText(Html.fromHtml(separated[0].toUpperCase() + "<br ><font color='#a3a3a3'><small>" + separated[1].toUpperCase() + "</small></font>"));
                }
            }
        } else if (whereButton.isSelected() == true) {
            for (int i = 0; i < whereButtonArray.size(); i++) {
                /* Current Button State */
                Button subButton = subNavButtonArray.get(i);
                subButton.setTextColor(getResources().getColor(R.color.button_sub_selector_text));

                /* Venues */
                if (show.getVenue() != null) {
                    /* Check Venues */
                    if (whereButtonArray.get(i).equals(show.getVenue().getTitle())) {
                        currentSection = i;
                        subButton.setSelected(true);
                        subButton.setTextColor(Color.parseColor("#ffffff"));

                        /* Assign our current selection index */
                        LineupMyScheduleFragment.lineupSelectedWhereIndex = Integer.parseInt(subButton.getTag().toString());
                    } else {
                        subButton.setSelected(false);
                    }
                }
            }
        }
    }

    /**
     * Same styling as the show-based version, but the match is by button identity and no index is
     * saved. It runs from delayed tasks, possibly after the fragment has detached, so resource
     * lookups are guarded with isAdded.
     */
    private void updateSubNavButtonStates(Button button) {
        if (whenButton.isSelected() == true) {
            for (int i = 0; i < whenArray.size(); i++) {
                /* Current Button State */
                Button aButton = subNavButtonArray.get(i);
                if(isAdded()) {
                    aButton.setTextColor(getResources().getColor(R.color.button_sub_selector_text));
                }

                /* Days */
                String btnTitle = whenButtonArray.get(i);
                String[] separated = btnTitle.split("\n");

                /* Check Days */
                if (aButton.equals(button)) {
                    currentSection = i;
                    aButton.setSelected(true);
                    aButton.setTextColor(Color.parseColor("#ffffff"));
                    aButton.setText(Html.fromHtml(separated[0].toUpperCase() + "<br ><small>" + separated[1].toUpperCase() + "</small>"));
                } else {
                    aButton.setSelected(false);
                    aButton.setText(Html.fromHtml(separated[0].toUpperCase() + "<br ><font color='#a3a3a3'><small>" + separated[1].toUpperCase() + "</small></font>"));
                }
            }
        } else if (whereButton.isSelected() == true) {
            for (int i = 0; i < whereButtonArray.size(); i++) {
                /* Current Button State */
                Button aButton = subNavButtonArray.get(i);
                if(isAdded()) {
                    aButton.setTextColor(getResources().getColor(R.color.button_sub_selector_text));
                }

                /* Check Venues */
                if (aButton.equals(button)) {
                    currentSection = i;
                    aButton.setSelected(true);
                    aButton.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    aButton.setSelected(false);
                }
            }
        }
    }

    /**
     * Records 0 under "scheduleLineupLastView" in the "com.quarotor" preferences, marking the
     * lineup as the last view of this section, then starts reacting to Realm changes; commit
     * writes synchronously.
     */
    @Override
    public void onResume() {
        super.onResume();

        /* Track where we are last within the schedule/lineup section */
        SharedPreferences prefs = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("scheduleLineupLastView", 0);
        editor.commit();

        realm.addChangeListener(realmListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removed here so that no reload runs while the fragment is paused.
        realm.removeChangeListener(realmListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with getDefaultInstance in onAttach and runs after onDestroyView, once the views
        // no longer use it.
        realm.close();
    }
}
