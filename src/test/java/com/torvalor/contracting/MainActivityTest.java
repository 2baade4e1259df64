package com.torvalor.contracting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsLoadingAndLoadsSite() {
        MainActivity.siteUrl = "http://localhost:1/";
        MainActivity.probeRunner = task -> { };
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_overlay).getVisibility());
        assertEquals("Connecting.", ((TextView) activity.findViewById(R.id.loading_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.error_overlay).getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals("http://localhost:1/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(MainActivity.APP_UA_MARKER));
    }
}
