/*
 * Asserts the ZBDWebView singleton's lifecycle and its message bridge inside a Robolectric
 * activity. Each test creates a fresh instance in the setup method and destroys it afterwards, so
 * the static instance never leaks between tests. Main-looper work is run with idle before any
 * parent is checked, because attaching and detaching only finish after the looper runs. Messages
 * from the page are gathered in the received list.
 */
package io.selronix.zbdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZBDWebViewTest {

    /**
     * Messages the bridge passes to the callback, in arrival order.
     */
    private final List<String> received = new ArrayList<>();
    private Activity activity;
    private ZBDWebView view;

    @Before
    public void createWebView() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZBDWebView.createWebView(activity, "https://example.com/pwa", received::add);
        view = ZBDWebView.getInstance();
    }

    /**
     * Clears the static instance so the next test starts with none; idle runs any detach still
     * queued.
     */
    @After
    public void destroyWebView() {
        ZBDWebView.destroyWebView();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void createWebViewLoadsTheUrlWithJavaScriptAndDomStorage() {
        assertEquals("https://example.com/pwa", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
    }

    @Test
    public void showWebViewFillsTheActivityContent() {
        ZBDWebView.showWebView();
        idle();
        assertSame(content(), view.getParent());
        // Both dimensions use MATCH_PARENT, so the view fills the content area.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
    }

    @Test
    public void closeWebViewDetachesAndShowAttachesAgain() {
        ZBDWebView.showWebView();
        // A close leaves the instance in place, so showWebView can attach the same view again.
        view.closeWebView();
        idle();
        assertNull(view.getParent());
        assertSame(view, ZBDWebView.getInstance());
        ZBDWebView.showWebView();
        idle();
        assertSame(content(), view.getParent());

        // Destroyed while the slide-down still runs
        view.closeWebView();
        ZBDWebView.destroyWebView();
        idle();
        assertNull(view.getParent());
    }

    @Test
    public void createWebViewAgainDestroysTheEarlierView() {
        ZBDWebView.showWebView();
        idle();
        // Creating again detaches the earlier view immediately, with no idle needed, and replaces
        // the singleton.
        ZBDWebView.createWebView(activity, "https://example.com/pwa", received::add);
        assertNull(view.getParent());
        assertTrue(ZBDWebView.getInstance() != view);
    }

    @Test
    public void destroyWebViewClearsTheInstanceAndLaterShowDoesNothing() {
        ZBDWebView.showWebView();
        ZBDWebView.destroyWebView();
        idle();
        assertNull(ZBDWebView.getInstance());
        assertNull(view.getParent());
        ZBDWebView.showWebView();
        idle();
        // After destroy, showWebView has no instance, so the content view keeps zero children.
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void sendMessageToWebPageQuotesTheMessageAsAJsString() {
        view.sendMessageToWebPage("say \"hi\" \\ ok");
        // Quotes and backslashes are escaped inside the JS string literal: say "hi" \ ok becomes
        // "say \"hi\" \\ ok".
        assertEquals("javascript:receiveMessageFromClient(\"say \\\"hi\\\" \\\\ ok\")",
                shadowOf(view).getLastLoadedUrl());
        view.sendMessageToWebPage(null);
        // A null message is turned into the quoted text "null", not a JS null.
        assertEquals("javascript:receiveMessageFromClient(\"null\")", shadowOf(view).getLastLoadedUrl());
        // The WebView percent-decodes a javascript: URL before running it
        view.sendMessageToWebPage("100%41");
        // Decoding the loaded URL gives back 100%41 as written, so the percent sign was escaped
        // and survives the WebView's own decoding.
        assertEquals("javascript:receiveMessageFromClient(\"100%41\")",
                Uri.decode(shadowOf(view).getLastLoadedUrl()));
    }

    @Test
    public void postMessageFromThePageReachesTheBridgeInOrder() {
        ZBDWebView.WebAppInterface page =
                (ZBDWebView.WebAppInterface) shadowOf(view).getJavascriptInterface("AndroidInterface");
        // A start on the same site keeps forwarding on, so "first" and "second" arrive.
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://example.com/pwa/next", null);
        page.postMessage("first");
        page.postMessage("second");
        // After the user follows a link to another site
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://other.example/", null);
        page.postMessage("third");
        // "third" is dropped because the last started page belongs to another site.
        assertEquals(Arrays.asList("first", "second"), received);
    }

    @Test
    public void setVisibilityHidesAndShows() {
        view.setVisibility(false);
        // false maps to GONE, not INVISIBLE, so the hidden view takes no space.
        assertEquals(View.GONE, view.getVisibility());
        view.setVisibility(true);
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
