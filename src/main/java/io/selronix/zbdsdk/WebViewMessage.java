/*
 * Callback through which ZBDWebView hands page messages to its host.
 */
package io.selronix.zbdsdk;

interface WebViewMessage {
    void onMessageReceived(String message);
}
