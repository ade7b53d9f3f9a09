/*
 * Shows a web app full screen in a WebView over an activity and passes string messages both ways.
 * createWebView stores the activity, bridge and URL, then builds and loads the view on the UI
 * thread without attaching it. showWebView adds the view to the activity and slides it up, and
 * closeWebView slides it down and detaches it. sendMessageToWebPage calls the page's
 * receiveMessageFromClient, and the page calls AndroidInterface.postMessage, which reaches
 * messageBridge only from pwaURL's origin. Every method but getInstance dereferences
 * currentActivity, so createWebView must run first.
 */
package io.selronix.zbdsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Locale;

import org.json.JSONObject;

/**
 * One shared WebView per process: instance, currentActivity, messageBridge and pwaURL are static, so
 * a new createWebView replaces them all and destroys the earlier view.
 */
public class ZBDWebView extends WebView {

    /**
     * Receives page messages that pass the origin check in postMessage.
     */
    static WebViewMessage messageBridge;
    /**
     * Its UI thread runs every change to the view.
     */
    static Activity currentActivity;
    /**
     * Page loaded by createWebView; its origin gates postMessage.
     */
    static String pwaURL;
    /**
     * Written only inside runOnUiThread blocks: set by createWebView, null after destroyWebView.
     */
    private static ZBDWebView instance;
    // URL of the page last started in this view, read by postMessage on the bridge thread
    private volatile String pageURL;

    public ZBDWebView(Context context) {
        super(context);
        initializeWebView();
    }

    /**
     * Can return null right after createWebView, since the view is built in a posted UI-thread
     * task.
     */
    public static ZBDWebView getInstance(){
        Log.d("ANDROID_SDK", "returning instance " + instance);
        return instance;
    }

    public void sendMessageToWebPage(String message){
        Log.d("ANDROID_SDK", "sending message " + message);
        // Quote as a JS string literal so the message cannot break out of the call
        // and escape '%' as the WebView percent-decodes a javascript: URL before running it
        String quotedMessage = JSONObject.quote(String.valueOf(message)).replace("%", "%25");
        // loadUrl runs on the UI thread; a message 50% off becomes "50%25 off" in the URL, and the
        // page receives 50% off.
        currentActivity.runOnUiThread(() -> {
            this.loadUrl("javascript:receiveMessageFromClient(" + quotedMessage + ")");
            Log.d("ANDROID_SDK", "sent message");
        });

    }

    public void closeWebView() {
        currentActivity.runOnUiThread(() -> {
            if (instance != null) {
                ZBDWebView animated = instance;
                Log.d("ANDROID_SDK", "Hiding WebView with slide-down animation");
                // Set up the slide-down animation
                float toYDelta = currentActivity.getResources().getDisplayMetrics().heightPixels * 1.3f;
                // Moves from the current spot to 1.3 screen heights down, e.g. 2400 px gives 3120
                // px, so the view ends fully off screen.
                TranslateAnimation slideDownAnimation = new TranslateAnimation(0, 0, 0, toYDelta);
                slideDownAnimation.setDuration(200);
                // Keeps the view at the end position until onAnimationEnd removes it, so it does
                // not jump back first.
                slideDownAnimation.setFillAfter(true);

                // Add AnimationListener to hide the view after the animation completes
                slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The view animated, even if it was destroyed or replaced meanwhile.
                        ViewGroup parent = (ViewGroup) animated.getParent();
                        // Null when the view was already detached, for instance by destroyWebView.
                        if (parent != null) {
                            parent.removeView(animated); // Remove view from parent when not in use
                        }
                    }
                });
                // Start the slide-down animation
                instance.startAnimation(slideDownAnimation);
            }else {
                Log.e("ANDROID_SDK", "WebView instance is null, cannot hide");
            }
        });

    }

    private void initializeWebView() {
        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs for every navigation, so pageURL follows redirects and links; before the
                // first start it is null.
                pageURL = url;
            }
        });
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Every page loaded in this view can call postMessage through the name AndroidInterface;
        // only those of pwaURL's origin reach messageBridge.
        this.addJavascriptInterface(new WebAppInterface(this.getContext()), "AndroidInterface");
    }

    /**
     * Inner class so that postMessage can read this view's pageURL.
     */
    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Invoked on a WebView background thread rather than the UI thread, which is why pageURL
         * is volatile.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            Log.d("WebView", "Received from JS: " + message);
            if (!origin(pageURL).equals(origin(pwaURL))) {
                Log.e("WebView", "Ignored, the page is not of the origin of " + pwaURL);
                return;
            }
            // Still on the background thread, so the bridge must handle threading itself.
            messageBridge.onMessageReceived(message);
        }
    }

    private static String origin(String url) {
        Uri uri = Uri.parse(String.valueOf(url));
        return (uri.getScheme() + "://" + uri.getAuthority()).toLowerCase(Locale.ROOT);
    }

    /**
     * Overloads View.setVisibility(int); the inner call uses the int form, and GONE also frees the
     * layout space.
     */
    public void setVisibility(boolean visible) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ZBDWebView.this.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public static void destroyWebView() {
        Log.d("ANDROID_SDK", "Destroy web view");
        currentActivity.runOnUiThread(() -> {
            if (instance != null) {
                // Stops loading and clears history and cache, disk files included, before the view
                // is detached.
                instance.stopLoading();
                instance.clearHistory();
                instance.clearCache(true);
                ViewGroup parent = (ViewGroup) instance.getParent();
                // The view is removed from its parent before destroy, which expects it outside the
                // view tree.
                if (parent != null) {
                    parent.removeView(instance);
                }
                // Clear all subviews
                instance.removeAllViews();
                instance.destroyDrawingCache();
                instance.destroy();
                instance = null; // Release reference
            }
        });
    }

    /**
     * The static fields change on the caller's thread before the posted task runs, so a call in
     * between sees the new activity and URL but the old instance.
     */
    public static void createWebView(Activity activity, String pwaURL, WebViewMessage messageReceivedBridge){

        Log.d("ANDROID_SDK", "Creating WebView with URL: " + pwaURL);
        messageBridge = messageReceivedBridge;
        currentActivity = activity;
        ZBDWebView.pwaURL = pwaURL;

        activity.runOnUiThread(() -> {

            Log.d("ANDROID_SDK", "Initializing WebView instance");
            destroyWebView(); // runs at once on the UI thread
            // Not attached yet; showWebView adds it to the activity.
            instance = new ZBDWebView(activity);

            WebSettings browserSettings = instance.getSettings();
            // LOAD_DEFAULT follows HTTP cache headers, and DOM storage enables localStorage for
            // the page.
            browserSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            browserSettings.setDomStorageEnabled(true);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                Log.d("ANDROID_SDK", "set hardware");
                instance.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            // Fill the whole screen
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, // Width
                    ViewGroup.LayoutParams.MATCH_PARENT  // Height
            );
            instance.setLayoutParams(params);

            // Loads while detached, so the page can be ready before showWebView.
            instance.loadUrl(pwaURL);
            Log.d("ANDROID_SDK", "hardware " + instance.isHardwareAccelerated());

        });
    }

    public static void showWebView() {
        currentActivity.runOnUiThread(() -> {
            if (instance != null) {
                Log.d("ANDROID_SDK", "Showing WebView with slide-up animation");
                // Set up the slide-up animation
                float toYDelta = currentActivity.getResources().getDisplayMetrics().heightPixels;
                TranslateAnimation slideUpAnimation = new TranslateAnimation(0, 0, toYDelta, 0);
                slideUpAnimation.setDuration(200);
                slideUpAnimation.setFillAfter(true);

                Log.d("ANDROID_SDK", "setting hardware");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    instance.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    Log.d("ANDROID_SDK", "set hardware");
                }

                // Attaches only when detached, so a second show does not add the view twice, and a
                // show after close adds it again.
                if (instance.getParent() == null) {

                    if (currentActivity != null) {
                        currentActivity.addContentView(instance, instance.getLayoutParams());
                    }else{
                        Log.d("ANDROID_SDK", "current activity null");
                    }

                }

                // Also puts the focused view on a hardware layer, then sets the WebView's layer
                // again.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    if (currentActivity != null){
                        View focusedView = currentActivity.getCurrentFocus();
                        if (focusedView != null){
                            focusedView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
                        }else{
                            Log.d("ANDROID_SDK", "current focus null");
                        }
                    }else{
                        Log.d("ANDROID_SDK", "current activity null 2");
                    }
                    instance.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    Log.d("ANDROID_SDK", "set hardware");
                }
                
                instance.startAnimation(slideUpAnimation);
                Log.d("ANDROID_SDK", "hardware " + instance.isHardwareAccelerated());
            } else {
                Log.e("ANDROID_SDK", "WebView instance is null, cannot show");
            }
        });


    }


}
