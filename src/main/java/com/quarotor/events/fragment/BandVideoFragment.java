/*
 * Shows the video embeds of the artist whose id is in BandFragment.bandId as a generated HTML page
 * in a WebView. loadData reads the Artist and its SocialLink rows from Realm and builds the page
 * at once. It builds the page again after Universal Image Loader has placed the artist image in
 * its disk cache. A Realm change listener repeats loadData between onResume and onPause. When a
 * player asks for full screen, myWebChromeClient moves the player's view into customViewContainer
 * and asks the parent BandFragment and MenuActivity to go full screen. It reverses this on hide,
 * and fullScreenStarted lets the teardown methods leave full screen if it is still on.
 */
package com.quarotor.events.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.Artist;
import com.quarotor.events.model.SocialLink;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.io.File;

public class BandVideoFragment extends Fragment {
    // class variables
    private View parentView;
    /**
     * Opened in onAttach and closed in onDestroy, so Realm queries from loadData and the change
     * listener are only valid between those two calls.
     */
    private Realm realm;
    private Artist band;
    private RealmResults<SocialLink> socialLinks;
    private DisplayImageOptions options;
    /**
     * The generic image URL of the loaded band, kept as a field so that onLoadingComplete can
     * rebuild the same disk-cache key after the load finishes.
     */
    private String imageURL = "";
    private WebView webView;
    private myWebViewClient mWebViewClient;
    private myWebChromeClient mWebChromeClient;
    /**
     * Non-null only while a player's full-screen view is attached to customViewContainer;
     * inCustomView and the duplicate check in onShowCustomView both test it.
     */
    private View mCustomView;
    private FrameLayout customViewContainer;
    /**
     * Kept from onShowCustomView so that onHideCustomView can tell the WebView that its
     * full-screen view has been removed.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private MenuActivity parentActivity;
    /**
     * Set true by startFullScreen and false by endFullScreen, so onDestroyView and onDestroy call
     * endFullScreen only while full screen is still on.
     */
    private boolean fullScreenStarted = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears drawable callbacks and removes child views down the WebView's hierarchy before
        // the WebView reference is dropped below.
        unbindDrawables(webView);
        parentView = null;
        webView.loadUrl(null);
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView = null;
        mWebChromeClient = null;
        mWebViewClient = null;
        System.gc();

        // If the view is torn down while a video is full screen, this puts the parent fragment and
        // activity back to normal mode.
        if (fullScreenStarted) {
            endFullScreen();
        }
    }

    /**
     * Walks the hierarchy depth first, detaching each background drawable's callback so the
     * drawable no longer refers to its view. AdapterViews are skipped for removeAllViews because
     * AdapterView throws UnsupportedOperationException on that call.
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

    /**
     * Registered in onResume and removed in onPause, so the page is rebuilt on Realm changes only
     * while the fragment is in the foreground.
     */
    private RealmChangeListener realmListener = new RealmChangeListener() {
        @Override
        public void onChange() {
            loadData();
        }
    };

    public BandVideoFragment() {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        parentView = inflater.inflate(R.layout.band_video, container, false);
        setUpViews();

        // options to display thumbnails with high fidelity aspect fill
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.section_load) // resource or drawable
                .showImageForEmptyUri(R.drawable.section_load) // resource or drawable
                .showImageOnFail(R.drawable.section_load) // resource or drawable
                .cacheInMemory(true) // default false
                .bitmapConfig(Bitmap.Config.RGB_565) // default ARGB_8888
                .imageScaleType(ImageScaleType.EXACTLY) // default
                .cacheOnDisk(true) // default false
                .build();

        return parentView;
    }

    private void setUpViews() {
        parentActivity = (MenuActivity) getActivity();
        customViewContainer = (FrameLayout) parentView.findViewById(R.id.customViewContainer);
        // The WebView and customViewContainer come from the same layout; the chrome client
        // switches visibility between them when a player enters or leaves full screen.
        webView = (WebView) parentView.findViewById(R.id.webView);
        mWebViewClient = new myWebViewClient();
        webView.setWebViewClient(mWebViewClient);
        mWebChromeClient = new myWebChromeClient();
        webView.setWebChromeClient(mWebChromeClient);
        // JavaScript is turned on so the embedded players inside the iframes can run.
        webView.getSettings().setJavaScriptEnabled(true);

        loadData();
    }

    /**
     * Reads the Artist with BandFragment.bandId. A band dropped from the line-up by an import keeps
     * the page as it was.
     */
    private void loadData() {
        // get all data and store objects into variables
        band = realm.where(Artist.class).equalTo("id", BandFragment.bandId).findFirst();
        if (band == null) {
            return;
        }
        imageURL = band.getGenericImageURL();
        // The query result is kept in a field because refreshWebView reads socialLinks when it
        // builds the iframes, including on the later call from the image callback.
        socialLinks = realm.where(SocialLink.class).equalTo("artistId", BandFragment.bandId).findAll();

        // The page is built straight away from socialLinks, so the videos appear without waiting
        // for the image download.
        refreshWebView("/android_asset/images/section_load.png");

        // refresh again once the image is in the disk cache
        ImageLoader.getInstance().loadImage (imageURL + "?w=1242&q=80", options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // The key must match the requested URI exactly; a different suffix would return no
                // file.
                File file = ImageLoader.getInstance().getDiskCache().get(imageURL + "?w=1242&q=80");
                // When the image is not in the disk cache (for example, with disk caching off),
                // the page is not rebuilt a second time.
                if (file != null) {
                    String localUrl = file.getAbsolutePath();
                    refreshWebView(localUrl);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        // set content for WebView
        webView.setBackgroundColor(0);
    }

    private void refreshWebView (String imageURL) {
        // The image callback can arrive after the fragment is detached, and getActivity() is then
        // null. This guard makes such late calls do nothing.
        if (isAdded()) {
            String videoHTML = "<html><head><body style='margin: 0; " +
                    "padding: 0; " +
                    "padding-top: 23px; " +
                    "padding-bottom: 50px; " +
                    "color: white; " +
                    "font-family: Roboto_Light;'>";

            final DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            final float scale = getActivity().getResources().getDisplayMetrics().density;
            // screen width in dp, scaled to a 4:3 video height
            float dpWidth = displayMetrics.widthPixels / scale;
            // Example: with widthPixels 1080 and density 3.0, dpWidth is 360, and (int)(300 × 360)
            // / 400 = 108000 / 400 gives a height of 270.
            int videoHeight = (int) (300.0F * dpWidth) / 400;

            // One iframe is appended per matching link, in query order; with no matching links the
            // page is an empty body.
            for (int i = 0; i < socialLinks.size(); i++) {
                SocialLink socialLink = socialLinks.get(i);
                // Only links titled "Video" in any letter case with a non-empty embed are used. The
                // embed gets "http:" prepended, so it is expected to start with "//". htmlEncode
                // escapes quotes so the value stays inside the single-quoted src.
                if (socialLink.getTitle().equalsIgnoreCase("Video") && socialLink.getEmbed() != null && !socialLink.getEmbed().isEmpty()) {
                    videoHTML += "<p><iframe width='100%' height='" + videoHeight + "' src='http:" + TextUtils.htmlEncode(socialLink.getEmbed()) + "' frameborder='0' allowfullscreen></iframe></p>";
                }
            }

            videoHTML += "</body></html>";
            String mimeType = "text/html";
            String encoding = "utf-8";

            if (webView != null) {
                // A null base URL loads the markup with no page origin. The iframes still load
                // their absolute "http:" sources.
                webView.loadDataWithBaseURL(null, videoHTML, mimeType, encoding, null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // WebView.onPause makes a best-effort pause of WebView processing such as animations;
        // onResume below undoes it.
        webView.onPause();

        // stop listening for changes
        realm.removeChangeListener(realmListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        webView.onResume();

        // The screen name is built from the shared BandFragment.bandTitle, for example "<title>
        // Video Screen".
        Analytics.getInstance(getActivity()).trackScreenWithName(BandFragment.bandTitle + " Video Screen");

        // start listening for changes
        realm.addChangeListener(realmListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaving a player's full-screen view when the fragment stops keeps the view from staying
        // in customViewContainer after the screen is left.
        if (inCustomView()) {
            hideCustomView();
        }
    }

    private void startFullScreen () {
        // getParentFragment returns null when this fragment is not nested, and then only the
        // activity is told to go full screen.
        BandFragment bandFragment = (BandFragment)getParentFragment();
        if (bandFragment != null) {
            bandFragment.startFullScreen();
        }

        if (parentActivity != null) {
            parentActivity.startFullScreen();
        }

        fullScreenStarted = true;
    }

    private void endFullScreen () {
        BandFragment bandFragment = (BandFragment)getParentFragment();
        if (bandFragment != null) {
            bandFragment.endFullScreen();
        }
        if (parentActivity != null) {
            parentActivity.endFullScreen();
        }

        fullScreenStarted = false;
    }

    /**
     * True while a player's full-screen view is shown.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    public void hideCustomView() {
        // This goes through the chrome client so that the same restore steps and delayed
        // endFullScreen run as when the WebView itself leaves full screen.
        mWebChromeClient.onHideCustomView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        realm.close();

        if (fullScreenStarted) {
            endFullScreen();
        }
    }

    /**
     * Installing any WebViewClient makes navigation stay inside this WebView; this override keeps
     * the default decision.
     */
    class myWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    class myWebChromeClient extends WebChromeClient {
        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The orientation argument is dropped; both overloads share the same handling.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Full screen is requested before the duplicate check, so the rejected second view
            // still reaches startFullScreen.
            startFullScreen();

            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                // Only one custom view is shown at a time; the new one is closed at once through
                // its own callback.
                callback.onCustomViewHidden();
                return;
            }

            mCustomView = view;
            // The WebView is hidden while the player's view fills the container.
            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Nothing to undo when no custom view is showing.
            if (mCustomView == null)
                return;
            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);

            // Hide the custom view.
            mCustomView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            customViewContainer.removeView(mCustomView);
            // Tells the WebView that its full-screen view is gone.
            customViewCallback.onCustomViewHidden();

            // Clearing this makes inCustomView false and lets the next onShowCustomView be
            // accepted.
            mCustomView = null;

            // end full screen after short delay
            Handler handler = new Handler();
            // The Handler is bound to the thread that creates it, so endFullScreen runs 250 ms
            // later on that thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    endFullScreen();
                }
            }, 250);
        }
    }
}
