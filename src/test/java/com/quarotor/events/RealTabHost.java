package com.quarotor.events;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets android.widget.TabHost run its own code: Robolectric's default ShadowTabHost is a fake
 * that keeps tabs in a list, so FragmentTabHost (LineupMyScheduleFragment, BandFragment) finds no
 * TabWidget and never switches fragments. Both are named in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The tab spec's own code too (its default shadow keeps the indicator to itself). */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
