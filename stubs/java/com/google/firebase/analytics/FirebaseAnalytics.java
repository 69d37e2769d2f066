/*
 * Stand-in for the analytics service's client, which no reachable registry serves. The service is
 * not rebuilt: there is one instance per application, collection starts off, and while it is on
 * each event's name and parameters go to the Android log under this class's name; otherwise the
 * event is dropped.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.WeakHashMap;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final Map<Context, FirebaseAnalytics> instances = new WeakHashMap<>();

    /**
     * Starts false, so events are dropped until enabled, whereas the real client collects by
     * default.
     */
    private boolean collectionEnabled;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext();
        FirebaseAnalytics instance = instances.get(application);
        if (instance == null) {
            instance = new FirebaseAnalytics();
            instances.put(application, instance);
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.i(TAG, name + " " + params);
        }
    }
}
