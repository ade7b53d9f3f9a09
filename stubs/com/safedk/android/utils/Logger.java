/*
 * Stand-in for SafeDK's Logger, the monitoring layer of an ad service, which no registry serves.
 * Only the call this SDK makes is here: it writes the message to android.util.Log at debug level.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
