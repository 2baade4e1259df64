package com.torvalor.contracting;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView that also counts the loads it is asked for. */
@Implements(WebView.class)
public class CountingWebView extends ShadowWebView {
    static int loads;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loads++;
        super.loadUrl(url);
    }
}
