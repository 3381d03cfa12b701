/*
 * Builds a plain-text share message about the band in BandFragment.bandTitle and offers it through
 * a list of the apps that can receive it. setUpViews asks the PackageManager once for the
 * activities that match createShareIntent, hands that list to ShareTargetAdapter and routes taps
 * to share. share rebuilds the intent and aims it at the tapped app's activity. The adapter and
 * share both read the same shareTargets field, so an empty query still shows one row, and tapping
 * that row opens the system chooser. Each share is reported to Analytics.
 */
package com.quarotor.events.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarotor.events.R;
import com.quarotor.events.model.Analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * SHARE tab of BandFragment: lists the apps that take a plain-text ACTION_SEND and sends the
 * current band (BandFragment.bandTitle) with R.string.share_url to the one tapped. When no app is
 * found, a single row opens the system chooser instead.
 */
public class BandShareFragment extends Fragment {

    private View parentView;
    private ListView listView;
    /**
     * Replaced in setUpViews by the query result; the inner adapter and share both index this
     * field, so a row position always names the same app in both.
     */
    private List<ResolveInfo> shareTargets = new ArrayList<ResolveInfo>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        parentView = inflater.inflate(R.layout.band_share, container, false);

        setUpViews();

        return parentView;
    }

    private void setUpViews() {
        TextView shareLabel = (TextView) parentView.findViewById(R.id.shareLabel);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Medium.otf");
        shareLabel.setTypeface(tf);
        shareLabel.setText(("Share " + BandFragment.bandTitle).toUpperCase());

        PackageManager packageManager = getActivity().getPackageManager();
        // The query uses the same intent that share sends later, so every listed activity accepts
        // exactly that intent.
        shareTargets = packageManager.queryIntentActivities(createShareIntent(), 0);

        listView = (ListView) parentView.findViewById(R.id.listView);
        listView.setAdapter(new ShareTargetAdapter(getActivity(), shareTargets));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                share(position);
            }
        });
    }

    /**
     * Subject and text name the band; the text ends with the festival's share link.
     */
    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject, BandFragment.bandTitle));
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out " + BandFragment.bandTitle + " at "
                + getString(R.string.app_name) + "! " + getString(R.string.share_url));
        return shareIntent;
    }

    private void share(int position) {
        Intent shareIntent = createShareIntent();

        // With no apps found, the adapter draws one placeholder row at position 0; tapping it
        // lands here instead of indexing the empty list.
        if (shareTargets.isEmpty()) {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_subject, BandFragment.bandTitle)));
        } else {
            ActivityInfo target = shareTargets.get(position).activityInfo;
            // setClassName sends the intent straight to the tapped activity, so no chooser
            // appears.
            shareIntent.setClassName(target.packageName, target.name);
            startActivity(shareIntent);
        }

        // Tracked after startActivity returns, on either route.
        Analytics.getInstance(getActivity()).trackEventWithCategory("artist_buttons", "artist_button_clicked",
                "Artist Share");
    }

    /**
     * One row per app, or a single "Share" row when the list of apps is empty.
     */
    private class ShareTargetAdapter extends ArrayAdapter<ResolveInfo> {

        private LayoutInflater mInflater;
        private PackageManager packageManager;

        public ShareTargetAdapter(Context context, List<ResolveInfo> targets) {
            super(context, 0, targets);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            packageManager = context.getPackageManager();
        }

        @Override
        public int getCount() {
            // Reports one row for an empty list so that the placeholder can be drawn.
            return shareTargets.isEmpty() ? 1 : shareTargets.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_row_band_share, parent, false);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
            TextView shareTextView = (TextView) convertView.findViewById(R.id.shareTextView);

            // Both branches set the icon and the text, so a recycled row keeps nothing from its
            // previous app; the placeholder row has no icon.
            if (shareTargets.isEmpty()) {
                imageView.setImageDrawable(null);
                shareTextView.setText("Share");
            } else {
                ResolveInfo target = shareTargets.get(position);
                imageView.setImageDrawable(target.loadIcon(packageManager));
                shareTextView.setText(target.loadLabel(packageManager));
            }

            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is built from the band title, for example a title of Foo gives "Foo
        // Share Screen".
        Analytics.getInstance(getActivity()).trackScreenWithName(BandFragment.bandTitle + " Share Screen");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaching the adapter and listener and dropping the view references keeps the fragment
        // from holding the destroyed view hierarchy while it waits on the back stack.
        listView.setAdapter(null);
        listView.setOnItemClickListener(null);
        listView = null;
        parentView = null;
    }
}
