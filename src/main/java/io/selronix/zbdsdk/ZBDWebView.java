package io.selronix.zbdsdk;

import android.app.Activity;
import android.content.Context;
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

import org.json.JSONObject;

/**
 * One shared WebView per process: instance, currentActivity and messageBridge are static, so a new
 * createWebView replaces all three.
 */
public class ZBDWebView extends WebView {

    static WebViewMessage messageBridge;
    static Activity currentActivity;
    private static ZBDWebView instance;

    public ZBDWebView(Context context) {
        super(context);
        initializeWebView();
    }

    /**
     * Null before the UI-thread task from createWebView has run, and again after destroyWebView.
     */
    public static ZBDWebView getInstance(){
        Log.d("ANDROID_SDK", "returning instance " + instance);
        return instance;
    }

    /**
     * Needs createWebView to have set currentActivity first. A null message is sent as the string
     * "null". The page must define receiveMessageFromClient.
     */
    public void sendMessageToWebPage(String message){
        Log.d("ANDROID_SDK", "sending message " + message);
        // Quote as a JS string literal so the message cannot break out of the call
        String quotedMessage = JSONObject.quote(String.valueOf(message));
        currentActivity.runOnUiThread(() -> {
            this.loadUrl("javascript:receiveMessageFromClient(" + quotedMessage + ")");
            Log.d("ANDROID_SDK", "sent message");
        });

    }

    /**
     * The view is only detached after the animation, not destroyed, so showWebView can bring it
     * back with the page state kept.
     */
    public void closeWebView() {
        currentActivity.runOnUiThread(() -> {
            if (instance != null) {
                Log.d("ANDROID_SDK", "Hiding WebView with slide-down animation");
                // Set up the slide-down animation
                float toYDelta = currentActivity.getResources().getDisplayMetrics().heightPixels * 1.3f;
                TranslateAnimation slideDownAnimation = new TranslateAnimation(0, 0, 0, toYDelta);
                slideDownAnimation.setDuration(200);
                // Keeps the view at its end position until onAnimationEnd removes it, avoiding a
                // flash back into place.
                slideDownAnimation.setFillAfter(true);

                // Add AnimationListener to hide the view after the animation completes
                slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Reads the static instance when the animation ends, which may differ from
                        // the one animated if it was replaced meanwhile.
                        ViewGroup parent = (ViewGroup) instance.getParent();
                        if (parent != null) {
                            parent.removeView(instance); // Remove view from parent when not in use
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
        this.setWebViewClient(new WebViewClient());
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Every page loaded in this view can call postMessage through the name AndroidInterface.
        this.addJavascriptInterface(new WebAppInterface(this.getContext()), "AndroidInterface");
    }

    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void postMessage(String message) {
            Log.d("WebView", "Received from JS: " + message);
            // Fails if messageBridge was never set by createWebView.
            messageBridge.onMessageReceived(message);
        }
    }

    /**
     * Overloads View.setVisibility(int); the inner call resolves to the int version, so there is
     * no recursion. GONE also frees the layout space.
     */
    public void setVisibility(boolean visible) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ZBDWebView.this.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Order matters: the view is detached before destroy(), and the reference is cleared last so
     * later calls see null and do nothing.
     */
    public static void destroyWebView() {
        Log.d("ANDROID_SDK", "Destroy web view");
        currentActivity.runOnUiThread(() -> {
            if (instance != null) {
                instance.stopLoading();
                instance.clearHistory();
                instance.clearCache(true);
                ViewGroup parent = (ViewGroup) instance.getParent();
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
     * The statics are set right away, but instance is only assigned later on the UI thread. The
     * view is not attached here; showWebView adds it.
     */
    public static void createWebView(Activity activity, String pwaURL, WebViewMessage messageReceivedBridge){

        Log.d("ANDROID_SDK", "Creating WebView with URL: " + pwaURL);
        messageBridge = messageReceivedBridge;
        currentActivity = activity;

        // Views must be created on the UI thread, and the static fields are only touched from it
        // in this class.
        activity.runOnUiThread(() -> {

            Log.d("ANDROID_SDK", "Initializing WebView instance");
            instance = new ZBDWebView(activity);

            WebSettings browserSettings = instance.getSettings();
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

                // Attaches only once; after closeWebView removed it, the view is attached again on
                // the next show.
                if (instance.getParent() == null) {

                    if (currentActivity != null) {
                        // Uses the MATCH_PARENT params set in createWebView, so the view covers
                        // the activity content.
                        currentActivity.addContentView(instance, instance.getLayoutParams());
                    }else{
                        Log.d("ANDROID_SDK", "current activity null");
                    }

                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    if (currentActivity != null){
                        // Whichever view has focus, which need not be this WebView.
                        View webView = currentActivity.getCurrentFocus();
                        if (webView != null){
                            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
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
