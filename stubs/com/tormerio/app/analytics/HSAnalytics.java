// Stand-in for the maker's framework (not served by any registry): analytics events are only
// logged.
package com.tormerio.app.analytics;

import android.util.Log;

import java.util.Map;

public class HSAnalytics {
    private static final String TAG = "HSAnalytics";

    public static void logEvent(String eventID) {
        Log.i(TAG, eventID);
    }

    public static void logEvent(String eventID, Map<String, String> values) {
        Log.i(TAG, eventID + " " + values);
    }
}
