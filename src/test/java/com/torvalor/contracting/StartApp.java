/*
 * Starts the app the way a phone would, with Robolectric as the host: MainActivity is pointed at
 * the "site" setting and launched, then the "events" setting is played in order, and one line is
 * printed after the launch and after each event. Run it with -Dtest=StartApp (see the README); the
 * normal test run does not pick it up.
 */
package com.torvalor.contracting;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Uses the same shadow as the tests, so CountingWebView.loads can be printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CountingWebView.class)
public class StartApp {

    /**
     * Only printed as help when an event is not recognised.
     */
    private static final String EVENTS = "wait:MS, finish, fail, httperror, crash, link:URL, retry,"
            + " back, offline, online, pause, resume";

    private ActivityController<MainActivity> controller;
    /**
     * Kept so that each line can show whether retry replaced the activity.
     */
    private MainActivity first;
    /**
     * Remembers the last started intent, so later lines still show it after getNextStartedActivity
     * has consumed it.
     */
    private Intent lastIntent;

    @Test
    public void start() throws Exception {
        String site = System.getProperty("site");
        // With no site property the run ends at once and passes, so the normal test run does
        // nothing here.
        if (site == null) return;
        MainActivity.siteUrl = site;
        TestNetwork.connect();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        first = controller.get();
        print("launch");
        String events = System.getProperty("events", "");
        // Events are split on commas, trimmed, and empty entries are skipped. For example,
        // "finish, wait:45000,,back" plays three events. An unknown event is still printed with
        // the current state.
        for (String event : events.split(",")) {
            event = event.trim();
            if (event.isEmpty()) continue;
            if (!play(event)) System.out.println("unknown event " + event + "; events are: " + EVENTS);
            print(event);
        }
        // Tearing the activity down at the end unregisters its network callback.
        controller.pause().stop().destroy();
    }

    private boolean play(String event) throws Exception {
        // The activity and WebView are looked up again for each event because retry can replace
        // them. url is the last loaded URL, which finish, fail and httperror report against.
        MainActivity activity = controller.get();
        WebView web = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();
        if (event.startsWith("wait:")) {
            // The text after "wait:" must be a number, or parseLong throws and the run stops.
            waitFor(Long.parseLong(event.substring(5)));
        } else if (event.startsWith("link:")) {
            String link = event.substring(5);
            // Behaves like a tap: the link is loaded in the WebView only when the client does not
            // take it, so only such links raise loads.
            if (!client.shouldOverrideUrlLoading(web, new MainFrameRequest(link))) web.loadUrl(link);
        } else if (event.equals("finish")) {
            client.onPageFinished(web, url);
        } else if (event.equals("fail")) {
            client.onReceivedError(web, new MainFrameRequest(url), null);
        } else if (event.equals("httperror")) {
            // The HTTP error carries a 500 response with no headers or body.
            client.onReceivedHttpError(web, new MainFrameRequest(url),
                    new WebResourceResponse("text/html", "UTF-8", 500, "Server Error", null, null));
        } else if (event.equals("crash")) {
            client.onRenderProcessGone(web, null);
        } else if (event.equals("retry")) {
            activity.findViewById(R.id.retry_button).performClick();
        } else if (event.equals("back")) {
            activity.onBackPressed();
        } else if (event.equals("offline") || event.equals("online")) {
            TestNetwork.setOnline(event.equals("online"));
        } else if (event.equals("pause")) {
            controller.pause();
        } else if (event.equals("resume")) {
            controller.resume();
        } else {
            return false;
        }
        // Runs tasks that are already due without moving the clock; only wait advances time.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Runs the clock in steps; a probe thread that is under way is let finish so its answer arrives. */
    private void waitFor(long ms) throws InterruptedException {
        // Advances in 100 ms steps, for example wait:250 runs 100, 100 and 50. Before each step,
        // any thread named "acme-site-probe" is joined so its answer is posted before the clock
        // moves. A wait of zero or less runs no step.
        for (long left = ms; left > 0; left -= 100) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("acme-site-probe")) t.join();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
        }
    }

    private void print(String event) {
        MainActivity activity = controller.get();
        WebView web = activity.findViewById(R.id.webview);
        // getNextStartedActivity removes the intent it returns, so it is saved in lastIntent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) lastIntent = started;
        System.out.println(event
                + " | loading " + shown(activity, R.id.loading_overlay)
                + " error " + shown(activity, R.id.error_overlay)
                + " webview " + shown(activity, R.id.webview)
                + " | text \"" + ((TextView) activity.findViewById(R.id.loading_text)).getText() + "\""
                + " | url " + shadowOf(web).getLastLoadedUrl() + " loads " + CountingWebView.loads
                + " | ua " + web.getSettings().getUserAgentString()
                + " | intent " + (lastIntent == null ? null : lastIntent.getAction() + " " + lastIntent.getData())
                + " | finishing " + activity.isFinishing() + " recreated " + (activity != first));
    }

    private static String shown(MainActivity activity, int id) {
        // Anything other than VISIBLE, INVISIBLE included, prints as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
