/*
 * Shows the user's saved shows as a list with sticky date headers, above a horizontally scrolling
 * bar with one button per day. loadData queries Realm for shows marked addedToSchedule and orders
 * them by date, with starts from 00 to 05 placed after the rest of each day. It hands them and the
 * promos to the adapter, then rebuilds the day buttons from the date labels it collected.
 * Scrolling the list selects the matching day button through the sticky header callback, and
 * tapping a day button jumps the list to that day's first row. Realm stays open from onAttach to
 * onDestroy, and both its change listener (active between onResume and onPause) and message 1 on
 * the static handler call loadData again.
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
import com.quarotor.events.adapter.MyScheduleAdapter;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.LineupPromo;
import com.quarotor.events.model.Show;
import com.quarotor.events.utility.Utility;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MyScheduleFragment extends Fragment {

    /**
     * Static so other code can post message 1 to request a reload; it is reassigned in every
     * onCreateView, so it belongs to whichever instance created its view last.
     */
    public static Handler handler;

    private View parentView;
    private RealmResults<LineupPromo> lineupPromos;
    private RealmResults<Show> shows;
    private StickyListHeadersListView listView;
    private MyScheduleAdapter myScheduleAdapter;
    private LinearLayout subNavView;
    private LinearLayout subNavButtonsView;
    /**
     * Shows in display order, which the list rows index into; loadData clears and refills this
     * same list instead of replacing it.
     */
    private ArrayList<Show> allShowsByDateArray = new ArrayList<>();
    private ResideMenu resideMenu;
    /**
     * Raw yyyy-MM-dd date of each day in list order; index i lines up with whenButtonArray and
     * subNavButtonArray at the same index.
     */
    private ArrayList<String> whenArray = new ArrayList<>();
    /**
     * Two-line label per day, weekday then month and day, which the buttons split on the newline.
     */
    private ArrayList<String> whenButtonArray = new ArrayList<>();
    private ArrayList<Button> subNavButtonArray = new ArrayList<>();
    /**
     * Index of the selected day button; newSection keeps the last value acted on, so a difference
     * between them means the selected day just changed.
     */
    private int currentSection = 0;
    private int newSection = 0;
    private HorizontalScrollView horizontalScrollView;
    private ImageButton leftButton;
    private ImageButton rightButton;
    /**
     * Last horizontal scroll offset seen, so scroll callbacks that did not move horizontally are
     * ignored.
     */
    private int currentScrollX = 0;
    /**
     * Number of day buttons treated as the first screenful: once the selected index passes 3,
     * header changes scroll the bar right.
     */
    private int maxSubButtons = 4;
    private Realm realm;
    MenuActivity parentActivity = null;
    /**
     * Registered only between onResume and onPause, so Realm changes while the fragment is visible
     * rebuild both the list and the day bar.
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
        // A reload still queued for this view would find it gone.
        handler.removeMessages(1);
        // Fields are nulled after the listeners are detached because the fragment can outlive its
        // view and should hold no references to it.
        unbindDrawables(listView);
        listView.setAdapter(null);
        listView.setOnItemClickListener(null);
        listView.setOnStickyHeaderChangedListener(null);
        parentView = null;
        listView = null;
        myScheduleAdapter = null;
        System.gc();
    }

    /**
     * Walks the view tree depth first, clearing each background drawable's callback so the
     * drawable stops referencing its view, then empties each container. AdapterView subclasses are
     * not emptied because they throw UnsupportedOperationException from removeAllViews; their
     * children come from the adapter.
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
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // Opened here and closed in onDestroy, so the queries in loadData and in the click
        // listeners run on an open instance for as long as the fragment is attached.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        parentView = inflater.inflate(R.layout.my_schedule, container, false);
        // setUpViews ends by calling loadData, so the list is filled before the view is returned.
        setUpViews();

        // Message 1 triggers loadData; every other what value is ignored.
        handler = new Handler()
        {
            @Override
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

    private void loadData() {

        lineupPromos = realm.where(LineupPromo.class).findAll();

        // shows starting after early morning hours
        shows = realm.where(Show.class)
                .equalTo("addedToSchedule", true)
                .not()
                .beginsWith("timeStart", "00")
                .not()
                .beginsWith("timeStart", "01")
                .not()
                .beginsWith("timeStart", "02")
                .not()
                .beginsWith("timeStart", "03")
                .not()
                .beginsWith("timeStart", "04")
                .not()
                .beginsWith("timeStart", "05")
                .findAll();

        // Each not() in the query above negates only the beginsWith right after it, and all
        // conditions are ANDed, so shows holds saved shows whose timeStart does not begin with 00
        // through 05. Both result sets are sorted ascending by date and then by start time as
        // text, which orders zero-padded times correctly.
        String[] sortFields = {"dateStart", "timeStart"};
        boolean[] sortOrder = {true, true};

        shows.sort(sortFields, sortOrder);

        // shows starting between midnight and 6am go after the rest of the day
        RealmQuery<Show> exceptionShows = realm.where(Show.class);
        exceptionShows.equalTo("addedToSchedule", true);
        // beginGroup and endGroup make the six beginsWith tests one OR clause, ANDed with
        // addedToSchedule, so among saved shows this picks exactly those the first query left out.
        exceptionShows.beginGroup()
                .beginsWith("timeStart", "00")
                .or()
                .beginsWith("timeStart", "01")
                .or()
                .beginsWith("timeStart", "02")
                .or()
                .beginsWith("timeStart", "03")
                .or()
                .beginsWith("timeStart", "04")
                .or()
                .beginsWith("timeStart", "05")
                .endGroup();
        RealmResults<Show> result = exceptionShows.findAll();

        result.sort(sortFields, sortOrder);

        // Appending the early shows after all the others and then sorting by date alone relies on
        // Collections.sort being stable: for one date with shows at 20:00 and 01:30, the 20:00
        // show keeps its place ahead of the 01:30 one, so late-night sets end their day.
        allShowsByDateArray.clear();

        for (Show show : shows) {
            allShowsByDateArray.add(show);
        }

        for (Show exceptionShow : result) {
            allShowsByDateArray.add(exceptionShow);
        }

        Collections.sort(allShowsByDateArray, new CustomComparator());

        myScheduleAdapter.setData(allShowsByDateArray, lineupPromos);
        // One entry is added each time the formatted date changes; because the list is sorted by
        // date, shows dated A, A, B give whenArray [A, B].
        SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateFormatTo = new SimpleDateFormat("EEEE\nMMM d");
        String previousDate = "";

        whenButtonArray = new ArrayList<>();
        whenArray = new ArrayList<>();

        for(int i = 0; i < allShowsByDateArray.size(); i++) {
            Show show = allShowsByDateArray.get(i);

            // If a dateStart fails to parse, the current date is used for its label, while
            // whenArray still stores the raw string.
            Date fromDate = new Date();
            try {
                fromDate = dateFormatFrom.parse(show.getDateStart());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String newDate = dateFormatTo.format(fromDate);
            if (!newDate.equals(previousDate)) {
                whenArray.add(show.getDateStart());
                whenButtonArray.add(newDate);
                previousDate = newDate;
            }
        }

        // With no shows, the day bar is hidden and the list gets a negative top margin of 36.83dp;
        // otherwise the margin is reset to 0.
        if(allShowsByDateArray.size() > 0) {
            subNavView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.topMargin = 0;
            listView.setLayoutParams(layoutParams);
        } else {
            subNavView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.topMargin = Utility.pixelsFromDP(getActivity(), -36.83f);
            listView.setLayoutParams(layoutParams);
        }

        myScheduleAdapter.notifyDataSetChanged();

        // Must run after whenArray and whenButtonArray are rebuilt, because it creates one button
        // per label.
        addSubNavButtons();
    }

    private void setUpViews() {
        // The host must be a MenuActivity; the cast fails with any other activity.
        parentActivity = (MenuActivity) getActivity();
        parentActivity.changeTitle("My Schedule");

        // we set up all of our subviews, and get buttons ready
        listView = (StickyListHeadersListView) parentView.findViewById(R.id.listView);
        subNavView = (LinearLayout) parentView.findViewById(R.id.subNavView);
        subNavButtonsView = (LinearLayout) parentView.findViewById(R.id.subNavButtonsView);
        leftButton = (ImageButton)parentView.findViewById(R.id.leftArrow);
        rightButton = (ImageButton)parentView.findViewById(R.id.rightArrow);



        horizontalScrollView = (HorizontalScrollView) parentView.findViewById(R.id.horizontalScrollView);

        myScheduleAdapter = new MyScheduleAdapter(getActivity());
        listView.setAdapter(myScheduleAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // check if the row is show and take correct action
                if (allShowsByDateArray != null && allShowsByDateArray.size() > 0) {
                    Show show = allShowsByDateArray.get(position);

                    BandFragment bf = new BandFragment();
                    Bundle args = new Bundle();
                    args.putString("bandId", show.getArtistId());
                    args.putString("bandTitle", show.getArtistTitle());
                    bf.setArguments(args);
                    parentActivity.changeFragment(bf);
                    // check if row is promo and take correct action
                } else if (lineupPromos != null && lineupPromos.size() > position - 1 && position > 0) {
                    LineupPromo lineupPromo = lineupPromos.get(position - 1);
                    LineupPromo.deepLink(lineupPromo.getUrl(), lineupPromo, parentActivity, realm);
                }
            }
        });

        // Fires when a new date header sticks at the top; i is the position of the row under it,
        // and a non-null show moves the selected day to that show's date.
        listView.setOnStickyHeaderChangedListener(new StickyListHeadersListView.OnStickyHeaderChangedListener() {
            @Override
            public void onStickyHeaderChanged(StickyListHeadersListView stickyListHeadersListView, View view, int i, long l) {
                Show show = (Show) stickyListHeadersListView.getItemAtPosition(i);
                if (show != null) {
                    updateSubNavButtonStates(show);
                }

                // Acts only when the header change moved currentSection. For example, a move from
                // section 2 to 5 scrolls the bar right by one button width, while a move back to 3
                // scrolls it left.
                if (newSection != currentSection) {
                    if (currentSection > maxSubButtons - 1) {
                        scrollRight();
                    } else if (currentSection <= maxSubButtons - 1) {
                        scrollLeft();
                    }
                    newSection = currentSection;
                }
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
            horizontalScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // Arrows are updated 200 ms after a horizontal change so that smooth scrolls
                    // have moved on; canScrollHorizontally(1) means content remains to the right
                    // and (-1) to the left, so each arrow shows only when its direction has room.
                    int scrollX = horizontalScrollView.getScrollX();
                    horizontalScrollView.getScrollY();
                    if (scrollX != currentScrollX) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (horizontalScrollView.canScrollHorizontally(1) && !horizontalScrollView.canScrollHorizontally(-1)) { // left
                                    leftButton.setVisibility(View.GONE);
                                    rightButton.setVisibility(View.VISIBLE);
                                } else if (horizontalScrollView.canScrollHorizontally(-1) && !horizontalScrollView.canScrollHorizontally(1)) { // right
                                    leftButton.setVisibility(View.VISIBLE);
                                    rightButton.setVisibility(View.GONE);
                                } else if (horizontalScrollView.canScrollHorizontally(1) && horizontalScrollView.canScrollHorizontally(-1)) { // middle
                                    leftButton.setVisibility(View.VISIBLE);
                                    rightButton.setVisibility(View.VISIBLE);
                                } else { // nowhere
                                    leftButton.setVisibility(View.GONE);
                                    rightButton.setVisibility(View.GONE);
                                }
                            }
                        }, 200);


                        currentScrollX = scrollX;
                    }
                }
            });
        }

        loadData();
    }

    /**
     * Uses the first day button's width as the step for every scroll; does nothing while the bar
     * has no buttons.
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
     * Rebuilds the bar from scratch: old views and the button list are cleared first, so repeated
     * loadData calls do not add duplicate buttons.
     */
    private void addSubNavButtons() {
        final LinearLayout subNavButtonsView = (LinearLayout) parentView.findViewById(R.id.subNavButtonsView);

        subNavButtonsView.removeAllViews();
        subNavButtonArray.clear();


        for (int i = 0; i < whenButtonArray.size(); i++) {
            final Button subButton = new Button(parentView.getContext());
            subButton.setBackgroundResource(R.drawable.button_selector);
            subButton.setTextColor(getResources().getColor(R.color.button_selector_text));
            subButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            subButton.setPadding(Utility.pixelsFromDP(getActivity(), 16.5f), 0, Utility.pixelsFromDP(getActivity(), 16.5f), 0);

            MenuActivity parentActivity = (MenuActivity) getActivity();
            Typeface tf = Typeface.createFromAsset(parentActivity.getAssets(), "fonts/Tungsten_Book.otf");

            subButton.setTypeface(tf);
            subButton.setTextSize(17);

            // The tag holds the day index, which the click handler reads back to count the rows of
            // earlier days.
            subButton.setTag(i);

            subButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int rowCount = 0;

                    // count the rows of all days before the tapped one
                    for (int w = 0; w < Integer.valueOf(subButton.getTag().toString()); w++) {

                        // Each earlier day's row count comes from a fresh Realm query on its raw
                        // date; tapping the third day when the first two have 4 and 2 shows gives
                        // rowCount 6, the position passed to setSelection.
                        RealmResults<Show> whenShows = realm.where(Show.class)
                                                .equalTo("dateStart", whenArray.get(w))
                                                .equalTo("addedToSchedule", true)
                                                .findAll();

                        rowCount += whenShows.size();

                    }

                    listView.setSelection(rowCount);

                    // Redraw is delayed by 200 ms after the jump; it marks the tapped button
                    // selected and sets currentSection to its index.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateSubNavButtonStates(subButton);
                        }
                    }, 200);
                }
            });

            subNavButtonsView.addView(subButton);

            String[] separated = whenButtonArray.get(i).split("\n");

            // A label without exactly one newline leaves its button without text. Otherwise the
            // first button starts selected in black, and the others show their month-and-day line
            // in gray.
            if (separated.length == 2) {
                if (i == 0) { // aka selected
                    subButton.setSelected(true);
                    subButton.setTextColor(Color.parseColor("#000000"));

                    subButton.setText(Html.fromHtml(separated[0].toUpperCase() + "<br ><small>" + separated[1].toUpperCase() + "</small>"));
                } else {
                    subButton.setText(Html.fromHtml(separated[0].toUpperCase() + "<br ><font color='#a3a3a3'><small>" + separated[1].toUpperCase() + "</small></font>"));
                }
            }

            // A divider goes between buttons but not after the last one, so the container
            // alternates button, divider wrapper, button.
            if (i != whenButtonArray.size() - 1) {
                View dividerLine = new View(parentView.getContext());

                RelativeLayout rl = new RelativeLayout(parentView.getContext());
                ViewGroup.LayoutParams rParms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(rParms);
                lay.addRule(RelativeLayout.CENTER_VERTICAL);
                rl.setLayoutParams(lay);
                rl.setPadding(0, Utility.pixelsFromDP(getActivity(), 14.83f), 0, 0);

                rParms = new RelativeLayout.LayoutParams(1, 77); // in pixels
                dividerLine.setLayoutParams(rParms);
                rParms = new RelativeLayout.LayoutParams(Utility.pixelsFromDP(getActivity(), 0.166f), Utility.pixelsFromDP(getActivity(), 25.5f)); // in pixels
                dividerLine.setLayoutParams(rParms);

                dividerLine.setAlpha(0.5f);

                dividerLine.setBackgroundColor(getResources().getColor(R.color.light_gray));
                rl.addView(dividerLine);
                subNavButtonsView.addView(rl);
            }

            // subNavButtonArray holds only the buttons, so its indices match whenArray even though
            // the container also holds dividers.
            subNavButtonArray.add(subButton);
        }

        // After 100 ms, once the new buttons have been laid out, the right arrow is shown if the
        // buttons are wider than the scroll view; otherwise both arrows are hidden.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (subNavButtonsView.getWidth() > horizontalScrollView.getMeasuredWidth()) {
                    rightButton.setVisibility(View.VISIBLE);
                } else {
                    leftButton.setVisibility(View.GONE);
                    rightButton.setVisibility(View.GONE);
                }
            }
        }, 100);
    }

    /**
     * Selects the button whose raw date equals the show's dateStart and stores its index in
     * currentSection; every other button is reset. It reads subNavButtonArray at each index below
     * whenArray.size(), so both lists must be rebuilt together.
     */
    private void updateSubNavButtonStates(Show show) {
        for (int i = 0; i < whenArray.size(); i++) {

            Button subButton = subNavButtonArray.get(i);

            subButton.setTextColor(getResources().getColor(R.color.button_selector_text));

            String[] separated = whenButtonArray.get(i).split("\n");

            if (whenArray.get(i).equals(show.getDateStart())) {
                currentSection = i;
                subButton.setSelected(true);
                subButton.setTextColor(Color.parseColor("#000000"));
                subButton.setText(Html.fromHtml(separated[0].toUpperCase() + "<br ><small>" + separated[1].toUpperCase() + "</small>"));


            } else {
                subButton.setSelected(false);
                subButton.setText(Html.fromHtml(separated[0].toUpperCase() + "<br ><font color='#a3a3a3'><small>" + separated[1].toUpperCase() + "</small></font>"));
            }
        }
    }

    /**
     * Same redraw as the Show overload, but it matches by button identity instead of by date.
     */
    private void updateSubNavButtonStates(Button button) {
        for (int i = 0; i < whenArray.size(); i++) {

            Button aButton = subNavButtonArray.get(i);

            aButton.setTextColor(getResources().getColor(R.color.button_selector_text));

            String[] separated = whenButtonArray.get(i).split("\n");

            if (aButton.equals(button)) {
                currentSection = i;
                aButton.setSelected(true);
                aButton.setTextColor(Color.parseColor("#000000"));
                aButton.setText(Html.fromHtml(separated[0].toUpperCase() + "<br ><small>" + separated[1].toUpperCase() + "</small>"));


            } else {
                aButton.setSelected(false);
                aButton.setText(Html.fromHtml(separated[0].toUpperCase() + "<br ><font color='#a3a3a3'><small>" + separated[1].toUpperCase() + "</small></font>"));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume logs the screen view and stores scheduleLineupLastView = 1, written
        // synchronously through commit.
        Analytics.getInstance(getActivity()).trackScreenWithName("My Schedule Screen");
        SharedPreferences prefs = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("scheduleLineupLastView", 1);
        editor.commit();

        realm.addChangeListener(realmListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        realm.removeChangeListener(realmListener);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Pairs with getDefaultInstance in onAttach; the change listener was already removed in
        // onPause.
        realm.close();
    }

    /**
     * Compares dateStart strings as text, which follows date order for the yyyy-MM-dd format
     * parsed in loadData; time is ignored, and the stable sort settles ties.
     */
    public class CustomComparator implements Comparator<Show> {
        @Override
        public int compare(Show o1, Show o2) {
            return o1.getDateStart().compareTo(o2.getDateStart());
        }
    }
}
