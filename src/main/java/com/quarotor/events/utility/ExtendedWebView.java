package com.quarotor.events.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that exposes the width of its content, in pixels.
 */
public class ExtendedWebView extends WebView {

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getContentWidth() {
        return computeHorizontalScrollRange();
    }
}
