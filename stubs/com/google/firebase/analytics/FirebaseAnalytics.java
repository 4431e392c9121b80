/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase, not served by the
 * registries this project reaches): logs each event it is given to Logcat; nothing is sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Records app events.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        // A new object on every call, unlike Firebase, which returns one shared instance.
        return new FirebaseAnalytics();
    }

    /** Writes the event's name and parameters to the log. */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, text.toString());
    }

    /**
     * Event names.
     */
    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    /**
     * Event parameter names.
     */
    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }
}
