/*
 * Stand-in for HyperLog (com.hypertrack:hyperlog), the logging library the app was built with,
 * which the package registries available here do not serve. It has only the member the app
 * calls, writing to Android's log.
 */
package com.hypertrack.hyperlog;

import android.util.Log;

public class HyperLog {

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }
}
