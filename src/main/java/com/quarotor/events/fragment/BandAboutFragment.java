/*
 * Shows an artist's about page as HTML it builds itself in an ObservableWebView, looking the
 * artist up in Realm by BandFragment.bandId. The page background first uses a bundled placeholder
 * image, then the disk-cached download once it arrives, and the HTML is rebuilt each time.
 * Scrolling well into the page, or tapping without dragging, puts the parent BandFragment and
 * MenuActivity into full screen. Scrolling near either end, another tap, or leaving the screen
 * ends it, and startedScrolling records the current state. The Realm lives from onAttach to
 * onDestroy, and its change listener is active only while the fragment is resumed.
 */
package com.quarotor.events.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.Artist;
import com.quarotor.events.utility.ObservableWebView;
import com.quarotor.events.utility.Utility;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.io.File;

public class BandAboutFragment extends Fragment {

    private View parentView;
    private MenuActivity parentActivity;

    private ObservableWebView webView;

    /**
     * These are copied from the Artist in loadData. refreshWebView reads them on every build, so
     * the placeholder page and the downloaded-image page show the same text.
     */
    private String photoCredit = "";
    private String descriptionHTML = "";
    private String imageURL = "";
    private String bandTitle = "";
    private String bandSubTitle = "";
    /**
     * Built in onCreateView before setUpViews calls loadData, which needs it.
     */
    private DisplayImageOptions options;

    /**
     * True while full screen has been requested. It makes startFullScreen notify the parents only
     * once per entry.
     */
    private boolean startedScrolling = false;

    private Realm realm;
    private Artist band;

    // scroll vars
    private boolean mMoveOccured;
    private float mDownPosX;
    private float mDownPosY;

    private RealmChangeListener realmListener = new RealmChangeListener() {
        @Override
        public void onChange() {
            loadData();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onDestroyView() {
        // Full screen is ended before the view is torn down, so the parent fragment and activity
        // get their chrome back.
        endFullScreen();

        super.onDestroyView();

        unbindDrawables(webView);

        parentView = null;
        webView.loadUrl(null);
        webView = null;


        System.gc();
    }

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        parentView = inflater.inflate(R.layout.band_about, container, false);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.section_load)
                .showImageForEmptyUri(R.drawable.section_load)
                .showImageOnFail(R.drawable.section_load)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();

        setUpViews();

        return parentView;
    }

    private void setUpViews() {
        parentActivity = (MenuActivity) getActivity();

        webView  = (ObservableWebView) parentView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int l, int t) {
                // Full screen starts when the page is scrolled more than 133dp from both the top
                // and the bottom. The bottom distance is the content height converted to pixels,
                // minus the view height, minus t. At density 2, with content 2000dp (4000px), a
                // view of 1200px and t=500, the bottom distance is 4000-1200-500=2300, which
                // exceeds 266px, so full screen starts.
                if (t > Utility.pixelsFromDP(getActivity(), 133.0f) && Math.abs(Utility.pixelsFromDP(getActivity(), webView.getContentHeight()) - webView.getHeight() - t) > Utility.pixelsFromDP(getActivity(), 133.0f)) {
                    startFullScreen();
                }

                // Within 16.5dp (33px at density 2) of the top or the bottom, full screen ends,
                // but only if it is active.
                if (t < Utility.pixelsFromDP(getActivity(), 16.5f)) {
                    if (startedScrolling) {
                        endFullScreen();
                    }
                }
                else if (Math.abs(Utility.pixelsFromDP(getActivity(), webView.getContentHeight()) - webView.getHeight() - t) < Utility.pixelsFromDP(getActivity(), 16.5f) && startedScrolling) {
                    endFullScreen();
                }
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mMoveOccured = false;
                        mDownPosX = motionEvent.getX();
                        mDownPosY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // This is 20dp converted to pixels, for example 40px at density 2.
                        final float MOVE_THRESHOLD_DP = 20 * getResources().getDisplayMetrics().density;
                        if (Math.abs(motionEvent.getX() - mDownPosX) > MOVE_THRESHOLD_DP || Math.abs(motionEvent.getY() - mDownPosY) > MOVE_THRESHOLD_DP) {
                            mMoveOccured = true;
                        }
                        break;
                    // A touch that ended without crossing the threshold counts as a tap and
                    // toggles full screen.
                    case MotionEvent.ACTION_UP:
                        if (!mMoveOccured) {
                            if (startedScrolling) {
                                endFullScreen();
                            } else {
                                startFullScreen();
                            }
                        }
                        break;
                }
                // Returning false leaves the event to the web view, so scrolling and links keep
                // working.
                return false;
            }
        });

        loadData();
    }

    private void startFullScreen() {
        if (!startedScrolling) {
            // getParentFragment is null when the fragment is not nested, for example in a
            // BandFragment. Any other parent type makes this cast throw.
            BandFragment parentFragment = (BandFragment) getParentFragment();
            if (parentFragment != null) {
                parentFragment.startFullScreen();
            }
            if (parentActivity != null) {
                parentActivity.startFullScreen();
            }

            startedScrolling = true;
        }
    }

    /**
     * This path is not guarded by startedScrolling. It notifies the parents every time and is
     * called from onPause, onDestroy and onDestroyView.
     */
    private void endFullScreen() {
        BandFragment parentFragment = (BandFragment) getParentFragment();
        if (parentFragment != null) {
            parentFragment.endFullScreen();
        }
        if (parentActivity != null) {
            parentActivity.endFullScreen();
        }
        startedScrolling = false;
    }

    private void loadData() {
        // Looks the artist up by the static BandFragment.bandId, so that id must be set before
        // this fragment loads.
        band = realm.where(Artist.class)
                .equalTo("id", BandFragment.bandId)
                .findFirst();
        // A band dropped from the line-up by an import keeps the page as it was.
        if (band == null) {
            return;
        }

        photoCredit = band.getPhotoCredit();
        descriptionHTML = band.getBio();
        imageURL = band.getGenericImageURL();
        bandTitle = band.getTitle();
        bandSubTitle = band.getSubtitle();

        refreshWebView("/android_asset/images/section_load.png");

        // The same URL, with width and quality parameters, is both the download key and the
        // disk-cache lookup key below. If the load fails or is cancelled, or the cache lookup
        // returns null, the placeholder page stays.
        ImageLoader.getInstance().loadImage(imageURL + "?w=1242&q=80", options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }
            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
            }
            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                File imageFile = ImageLoader.getInstance().getDiskCache().get(imageURL + "?w=1242&q=80");
                if (imageFile != null) {
                    String path = imageFile.getAbsolutePath();

                    refreshWebView(path);
                }
            }
            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
        // A fully transparent background lets whatever is behind the web view show through.
        webView.setBackgroundColor(0x0);
    }

    private void refreshWebView(String imagePath) {
        // Title, subtitle and credit are escaped with htmlEncode, while the bio is inserted as
        // HTML. Subtitle and credit are left out when they are null, empty or the literal text
        // "null".
        String HTML = "<html><head><style type='text/css'>p { line-height: 23px; }</style><body style='background-image: url(file://" + imagePath + "); background-repeat: no-repeat; background-size: 100%; padding: 20px; padding-bottom: 65px; color: white; font-family: Roboto_Light;'><h1 style='margin-top: 148px; margin-bottom: 0px; font-size: 34px; font-weight: normal;'>" + (bandTitle != null ? TextUtils.htmlEncode(bandTitle) : "") + "</h1>";
        if (bandSubTitle != null && !bandSubTitle.isEmpty() && !bandSubTitle.equals("null"))
            HTML += "<h2 style='margin-top: 0px; margin-bottom: 30px; font-size: 18px; font-weight: normal; color: #a7a7a7;'>" + TextUtils.htmlEncode(bandSubTitle) + "</h2>";
        HTML += descriptionHTML;
        if (photoCredit != null && !photoCredit.isEmpty() && !photoCredit.equals("null"))
            HTML += "<p><strong>PHOTO COURTESY OF: " + TextUtils.htmlEncode(photoCredit.toUpperCase()) + "</strong></p>";
        HTML += "</body></html>";

        String mime = "text/html";
        String encoding = "utf-8";

        // webView is null after onDestroyView, so an image callback that arrives late builds the
        // HTML but does not load it.
        if (webView != null)
            webView.loadDataWithBaseURL(null, HTML, mime, encoding, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen name comes from the static BandFragment.bandTitle, not from this fragment's
        // bandTitle field.
        Analytics.getInstance(getActivity()).trackScreenWithName(BandFragment.bandTitle + " About Screen");
        realm.addChangeListener(realmListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen always restores normal mode, even when a later onDestroyView or
        // onDestroy will call this again.
        endFullScreen();

        realm.removeChangeListener(realmListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        endFullScreen();

        // Closes the Realm opened in onAttach, after full screen has been ended.
        realm.close();
    }
}
