/*
 * Builds a two-tab screen in which each tab hosts a child fragment, LineupFragment or
 * MyScheduleFragment. onCreateView inflates the layout and calls setUpViews, which registers the
 * tabs, styles them through setTabColor once and again on every tab change, and then sets the
 * starting state. Selection indices passed as arguments are copied into public static fields;
 * without arguments, the last saved tab index is restored from shared preferences. setTabColor
 * reads parentView, so it can only run between onCreateView and onDestroyView.
 */
package com.quarotor.events.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenu;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.utility.Utility;

public class LineupMyScheduleFragment extends Fragment {

    /**
     * Being static, these outlive any one instance, and each arrival with arguments overwrites all
     * three, using 0 for any missing key.
     */
    public static int lineupSelectedIndex = 0;
    public static int lineupSelectedWhenIndex = 0;
    public static int lineupSelectedWhereIndex = 0;

    private ResideMenu resideMenu;
    private View parentView;
    private FragmentTabHost mTabHost;

    public LineupMyScheduleFragment() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference so the fragment does not hold its torn-down hierarchy;
        // setTabColor must not run after this.
        parentView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets this screen rotate with the device sensor in any orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        parentView = inflater.inflate(R.layout.lineup_my_schedule, container, false);
        setUpViews();
        return parentView;
    }

    private void setUpViews() {

        mTabHost = (FragmentTabHost) parentView.findViewById(android.R.id.tabhost);
        // setup must come before addTab, and the child fragment manager nests the tab fragments
        // inside this fragment's tabcontent area.
        mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        // Adding order fixes the indices, 0 for lineup and 1 for my schedule, which setTabColor
        // and the saved preference depend on.
        mTabHost.addTab(mTabHost.newTabSpec("LineupFragment").setIndicator("LINEUP", getResources().getDrawable(R.drawable.lineup_selected)),
                LineupFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("MySchedule").setIndicator("MY SCHEDULE", getResources().getDrawable(R.drawable.myschedule_unselected)),
                MyScheduleFragment.class, null);
        mTabHost.getTabWidget().setStripEnabled(false);

        // Tab colors, icons and fonts are applied by hand, so they must be redone whenever the
        // selection changes.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                setTabColor(mTabHost);
            }
        });

        // Styles the initial tab 0, since no change event fires for it.
        setTabColor(mTabHost);

        ((MenuActivity) getActivity()).changeTitle("Lineup");

        Bundle args = getArguments();

        // Use the passed-in selection indices, otherwise restore the last viewed tab
        if (args != null) {
            lineupSelectedIndex = args.getInt("selectedIndex", 0);
            lineupSelectedWhenIndex = args.getInt("selectedWhenIndex", 0);
            lineupSelectedWhereIndex = args.getInt("selectedWhereIndex", 0);
        } else {
            SharedPreferences prefs = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
            // -1 marks that nothing was saved, so only a stored index of 0 or more switches tabs;
            // a switch also fires the listener above.
            if (prefs.getInt("scheduleLineupLastView", -1) > -1) {
                int lastTab = prefs.getInt("scheduleLineupLastView", -1);
                mTabHost.setCurrentTab(lastTab);
            }
        }

    }

    public void setTabColor(TabHost tabhost) {
        int i= 0;

        // The typeface is loaded from assets on each call and applied to every title.
        Typeface tf = Typeface.createFromAsset(parentView.getContext().getAssets(), "fonts/Tungsten_Medium.otf");
        int height =  Utility.pixelsFromDP(getActivity(), 46.5f);

        // First pass gives every tab the unselected look: black background, white text, unselected
        // icon and a fixed 46.5 dp height.
        for(i=0;i<tabhost.getTabWidget().getChildCount();i++)
        {
            tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#000000")); //unselected

            mTabHost.getTabWidget().getChildAt(i).getLayoutParams().height = height;

            TextView tv = (TextView) tabhost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
            ImageView icon = (ImageView) tabhost.getTabWidget().getChildAt(i).findViewById(android.R.id.icon);
            tv.setPadding(Utility.pixelsFromDP(getActivity(), 18.5f),0,0,Utility.pixelsFromDP(getActivity(), 5.16f));

            // Only the icon's right padding differs by tab, 49.8 dp for index 0 and 89.8 dp
            // otherwise.
            if(i == 0) {
                icon.setPadding(0,Utility.pixelsFromDP(getActivity(), 9.5f),Utility.pixelsFromDP(getActivity(), 49.8f),0);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.lineup_unselected));
            } else {
                icon.setPadding(0,Utility.pixelsFromDP(getActivity(), 9.5f),Utility.pixelsFromDP(getActivity(), 89.8f),0);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.myschedule_unselected));

            }
            tv.setTypeface(tf);
            tv.setTextSize(22f);
            tv.setTextColor(Color.parseColor("#FFFFFF")); //TEXT INITALIZE COLOR WHITE
        }
        // Second pass restyles only the current tab: white background, black title, and the
        // selected icon chosen by whether its index is 0.
        tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(Color.parseColor("#FFFFFF")); //selected

        TextView tv = (TextView) tabhost.getCurrentTabView().findViewById(android.R.id.title); // for Selected Tab
        ImageView icon = (ImageView) tabhost.getCurrentTabView().findViewById(android.R.id.icon);
        tv.setTypeface(tf);
        tv.setTextSize(22f);
        tv.setTextColor(Color.parseColor("#000000"));

        if(tabhost.getCurrentTab() == 0) {

            icon.setImageDrawable(getResources().getDrawable(R.drawable.lineup_selected));
        } else {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.myschedule_selected));
        }


    }

}
