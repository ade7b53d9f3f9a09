/*
 * Walks through the SDK's calls in a single run and prints each outcome instead of asserting it.
 * The order is create, show, message the page, simulate the page's reply, toggle visibility,
 * close, read usage stats, open settings, then destroy. The same activity and ZBDWebView instance
 * are reused throughout, so each step sees the state the earlier steps left.
 */
package io.selronix.zbdsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game that loads this SDK, on Robolectric's Android host, and prints what each call did.
 * Run it with: mvn -B -q test -Dtest=ZBDWebViewExample
 */
@RunWith(RobolectricTestRunner.class)
public class ZBDWebViewExample {

    @Test
    public void playTheGame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ZBDWebView.createWebView(activity, "https://example.com/pwa",
                message -> System.out.println("game got from the page: " + message));
        ZBDWebView view = ZBDWebView.getInstance();
        System.out.println("created, loaded URL: " + shadowOf(view).getLastLoadedUrl());

        ZBDWebView.showWebView();
        // The main looper is drained so that work queued by showWebView has run before the parent
        // is read.
        idle();
        System.out.println("shown, parent: " + view.getParent() + ", visibility: " + view.getVisibility());

        ZBDWebView.getInstance().sendMessageToWebPage("hello from the game");
        System.out.println("sent to the page, loaded URL: " + shadowOf(view).getLastLoadedUrl());

        // The WebView starts the page, which calls AndroidInterface.postMessage
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://example.com/pwa", null);
        ((ZBDWebView.WebAppInterface) shadowOf(view).getJavascriptInterface("AndroidInterface"))
                .postMessage("hello from the page");

        view.setVisibility(false);
        System.out.println("setVisibility(false), visibility: " + view.getVisibility());
        view.setVisibility(true);
        System.out.println("setVisibility(true), visibility: " + view.getVisibility());

        view.closeWebView();
        // Drained again so that the detach queued by closeWebView finishes before the parent is
        // printed.
        idle();
        System.out.println("closed, parent: " + view.getParent());

        // 86400000 is one day in milliseconds; nothing was seeded into the shadow manager, so this
        // prints "[]".
        System.out.println("usage stats: " + UsageStatsHelper.getUsageStats(activity, 86400000));

        UsageStatsHelper.openUsageAccessSettings(activity);
        System.out.println("started activity: " + shadowOf(activity).getNextStartedActivity().getAction());

        ZBDWebView.destroyWebView();
        // After destroy, getInstance is null and the old view no longer has a parent.
        System.out.println("destroyed, instance: " + ZBDWebView.getInstance() + ", parent: " + view.getParent());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
