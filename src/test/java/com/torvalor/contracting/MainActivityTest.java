/*
 * Drives MainActivity under Robolectric against a local TestSite. CountingWebView counts loadUrl
 * calls and TestNetwork fakes connectivity. Each test launches the activity and then plays
 * WebViewClient callbacks, button clicks, network changes and main-looper clock runs. It checks
 * which of the three views are visible, how many requests the site received (the activity's
 * probes), and how many loads were made. Because probes run inline, their answers wait on the
 * looper until the next idle.
 */
package com.torvalor.contracting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CountingWebView.class)
public class MainActivityTest {

    private TestSite site;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    @Before
    public void startSite() throws Exception {
        // siteUrl and probeRunner are static, so they must be set before launch builds the
        // activity. loads is static as well and would carry counts over from earlier tests without
        // the reset.
        site = new TestSite();
        MainActivity.siteUrl = site.url();
        // The probe runs inline, as the probeRunner comment allows; its answer is still posted.
        MainActivity.probeRunner = Runnable::run;
        CountingWebView.loads = 0;
        TestNetwork.connect();
    }

    @After
    public void stopSite() { site.stop(); }

    /** Launches a new activity; the one before, if any, is destroyed first. */
    private void launch() {
        // Destroying the earlier activity removes its network callback and drops its timers, so
        // only the new activity reacts to later network changes and clock runs.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
        client = shadowOf(web).getWebViewClient();
        // idle(0) runs the tasks already posted, such as the launch probe's answer, without moving
        // the clock.
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void finish() {
        // The finish is reported for the site URL itself; a finish for another URL is not treated
        // as the page being done.
        client.onPageFinished(web, site.url());
        idle(0);
    }

    private void fail() {
        client.onReceivedError(web, new MainFrameRequest(site.url()), null);
    }

    /** Which of loading overlay, error overlay and WebView are visible, as "LEW" letters. */
    private String shown() {
        // For example, "W" means only the WebView is visible and "L" means only the loading
        // overlay is.
        return (visible(R.id.loading_overlay) ? "L" : "") + (visible(R.id.error_overlay) ? "E" : "")
                + (visible(R.id.webview) ? "W" : "");
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void launchShowsLoadingAndLoadsSite() {
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_overlay).getVisibility());
        assertEquals("Connecting.", ((TextView) activity.findViewById(R.id.loading_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.error_overlay).getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(site.url(), shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(MainActivity.APP_UA_MARKER));
    }

    @Test
    public void pageFinishedShowsContentAndProbesAgain() {
        launch();
        assertEquals(1, site.hits.get());
        // A finish for about:blank leaves the loading overlay up and sends no new probe.
        client.onPageFinished(web, "about:blank");
        idle(0);
        assertEquals("L", shown());
        assertEquals(1, site.hits.get());
        // A finish for the site URL shows the content and probes once more, so hits goes from 1 to
        // 2.
        finish();
        assertEquals("W", shown());
        assertEquals(2, site.hits.get());
    }

    @Test
    public void maintenanceAnswerShowsPageFromLoadingOrContent() {
        site.body = TestSite.MAINTENANCE;
        // The launch probe already sees maintenance, so the page is shown straight from loading.
        launch();
        assertEquals("W", shown());
        site.body = TestSite.NORMAL;
        launch();
        finish();
        site.body = TestSite.MAINTENANCE;
        // This finish's probe sees maintenance while content is showing, which moves the screen to
        // maintenance.
        finish();
        int hits = site.hits.get();
        idle(45000);
        // Only the maintenance screen polls the site.
        assertEquals("W", shown());
        assertEquals(hits + 1, site.hits.get());
    }

    @Test
    public void maintenancePollsUntilSiteIsBackThenReloads() {
        site.body = TestSite.MAINTENANCE;
        launch();
        // 45 seconds on the maintenance screen bring exactly one poll: hits goes from 1 to 2.
        idle(45000);
        assertEquals(2, site.hits.get());
        // While pointed at port 1 the poll reaches no server and is not counted, yet polling goes
        // on, as the poll after switching back makes hits 3.
        MainActivity.siteUrl = "http://localhost:1/";
        idle(45000);
        MainActivity.siteUrl = site.url();
        idle(45000);
        assertEquals(3, site.hits.get());
        // While paused, 90 seconds pass with no poll.
        controller.pause();
        idle(90000);
        assertEquals(3, site.hits.get());
        controller.resume();
        // After resume, the next poll sees a normal page, shows loading and reloads the site, so
        // loads is the launch plus this reload.
        site.body = TestSite.NORMAL;
        idle(45000);
        assertEquals(4, site.hits.get());
        assertEquals("L", shown());
        assertEquals(2, CountingWebView.loads);
        assertEquals(site.url(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void loadErrorWatchdogAndOfflineCheckShowErrorButHttpErrorOnlyProbes() {
        launch();
        // A main-frame load error while loading shows the error overlay.
        fail();
        assertEquals("E", shown());
        // Starting the activity runs the clock a few frames, so each check leaves room for them.
        launch();
        // With no finish, loading survives 19 seconds and the watchdog turns it into an error by
        // 20.
        idle(19000);
        assertEquals("L", shown());
        idle(1000);
        assertEquals("E", shown());
        // When offline at launch, the screen is still loading at 800 ms and shows the error by
        // 1000 ms.
        TestNetwork.setOnline(false);
        launch();
        idle(800);
        assertEquals("L", shown());
        idle(200);
        assertEquals("E", shown());
        TestNetwork.setOnline(true);
        launch();
        finish();
        int hits = site.hits.get();
        // A main-frame HTTP error while content is showing keeps the content and only sends one
        // more probe.
        client.onReceivedHttpError(web, new MainFrameRequest(site.url()), null);
        idle(0);
        assertEquals("W", shown());
        assertEquals(hits + 1, site.hits.get());
    }

    @Test
    public void retryReloadsWithNetworkReturnsToErrorWithoutAndRecreatesAfterCrash() {
        launch();
        fail();
        // Retry with a network shows loading and reloads, so loads goes to 2.
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals("L", shown());
        assertEquals(2, CountingWebView.loads);
        fail();
        // Retry while offline shows loading, then the error within 900 ms, and makes no load.
        TestNetwork.setOnline(false);
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals("L", shown());
        idle(900);
        assertEquals("E", shown());
        assertEquals(2, CountingWebView.loads);
        // After the render process is gone, retry creates a new activity instead of reloading.
        client.onRenderProcessGone(web, null);
        activity.findViewById(R.id.retry_button).performClick();
        idle(0);
        assertNotSame(activity, controller.get());
    }

    @Test
    public void networkRegainedOnErrorReloadsOncePerEntry() {
        launch();
        fail();
        // Two online callbacks during one error spell give a single reload.
        TestNetwork.setOnline(true);
        TestNetwork.setOnline(true);
        idle(0);
        assertEquals("L", shown());
        assertEquals(2, CountingWebView.loads);
        // A new failure starts a new error spell, so the next online callback reloads again.
        fail();
        TestNetwork.setOnline(true);
        idle(0);
        assertEquals(3, CountingWebView.loads);
    }

    @Test
    public void phoneAndMailLinksStartViewIntentWebLinksStayInWebView() {
        launch();
        // tel links, passed as a request, and mailto links, passed as a string, are both handled
        // with an ACTION_VIEW intent. A https link returns false and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, new MainFrameRequest("tel:+10000000000")));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+10000000000", call.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:office@site.example"));
        assertEquals("mailto:office@site.example", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, new MainFrameRequest("https://site.example/x")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backGoesBackInContentOrMaintenanceElseLeaves() {
        launch();
        // While loading, back finishes the activity even when the WebView has history.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        shadowOf(activity).resetIsFinishing();
        // On content and then on maintenance, back goes back in the WebView, giving two goBack
        // calls.
        finish();
        activity.onBackPressed();
        site.body = TestSite.MAINTENANCE;
        finish();
        activity.onBackPressed();
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With no history, back finishes the activity.
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyDropsTimersAndUnregistersNetworkCallback() {
        Runnable[] probe = new Runnable[1];
        // The probe task is kept rather than run, so the launch probe stays pending until the test
        // runs it by hand.
        MainActivity.probeRunner = task -> probe[0] = task;
        site.body = TestSite.MAINTENANCE;
        launch();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        // A probe still running at destroy posts its answer afterwards.
        probe[0].run();
        idle(20000);
        // The loading overlay stays after 20 seconds, so neither the late maintenance answer nor
        // the watchdog changed the destroyed activity.
        assertEquals("L", shown());
    }
}
