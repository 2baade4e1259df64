package com.torvalor.contracting;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import java.util.Collections;
import java.util.Map;

/** A main-frame GET request for the given URL, as the WebView engine hands it to its client. */
class MainFrameRequest implements WebResourceRequest {
    private final String url;

    MainFrameRequest(String url) { this.url = url; }

    @Override public Uri getUrl() { return Uri.parse(url); }
    @Override public boolean isForMainFrame() { return true; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return true; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
