package com.quarotor.events.fragment;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;

/**
 * Shows MenuActivity.webViewURL in an embedded WebView. Callers set the url and the title on the
 * activity before swapping this fragment in; MenuActivity keeps both across recreation, so the same
 * page loads again when the fragment is restored.
 */
public class WebFragment extends Fragment {

    private View parentView;
    private MenuActivity parentActivity;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        parentView = inflater.inflate(R.layout.web, container, false);

        setUpViews();

        return parentView;
    }

    private void setUpViews() {
        parentActivity = (MenuActivity) getActivity();

        progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);

        webView = (WebView) parentView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this WebView instead of handing off to a browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // A missing url (none chosen yet) leaves the page blank.
        if (parentActivity.webViewURL != null) {
            webView.loadUrl(parentActivity.webViewURL);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        webView.stopLoading();
        webView.setWebViewClient(null);
        webView = null;
        progressBar = null;
        parentView = null;
        parentActivity = null;
    }
}
