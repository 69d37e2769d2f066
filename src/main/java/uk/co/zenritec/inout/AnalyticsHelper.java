/*
 * Wraps Firebase Analytics behind a single on/off switch and builds a "session_over" event that
 * summarises a session's settings and elapsed time. One instance is injected with the application
 * context. setEnabled drives both Firebase's own collection flag and the local check in logEvent.
 * logStop gathers the parameters, converts millisecond settings to whole seconds, picks a minute
 * bucket through sessionTimeBucket, and sends everything through logEvent.
 */
package uk.co.zenritec.inout;

import static android.text.format.DateUtils.MINUTE_IN_MILLIS;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.hilt.android.qualifiers.ApplicationContext;

@Singleton
public class AnalyticsHelper {

    private final FirebaseAnalytics firebaseAnalytics;

    /**
     * Starts false, so every event is dropped until setEnabled(true) is called.
     */
    private boolean enabled;

    private static final String TAG = AnalyticsHelper.class.getSimpleName();

    @Inject
    public AnalyticsHelper(@ApplicationContext Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
        // Also switches collection inside the Firebase SDK, so the SDK and the local check stay in
        // step.
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    public void logEvent(String event, Bundle params) {
        if (enabled) {
            firebaseAnalytics.logEvent(event, params);
        }
    }

    public void logStop(final Settings settings, long startTime) {
        Bundle stopSessionParams = new Bundle();

        // startTime must come from System.currentTimeMillis() for the difference to be meaningful.
        long durationMillis = System.currentTimeMillis() - startTime;
        // Integer division truncates, so 1999 ms is reported as 1 second.
        stopSessionParams.putLong("since_start", durationMillis / 1000);
        stopSessionParams.putInt("in_duration", settings.inMillis / 1000);
        stopSessionParams.putInt("in_hold_duration", settings.inHoldMillis / 1000);
        stopSessionParams.putInt("out_duration", settings.outMillis / 1000);
        stopSessionParams.putInt("out_hold_duration", settings.outHoldMillis / 1000);
        stopSessionParams.putBoolean("sounds_on", settings.soundOn);
        stopSessionParams.putBoolean("maxi_times_on", settings.maxiTimes);
        stopSessionParams.putString("bg_colour", String.format("0x%x", settings.backgroundColour));
        // A null chosenSound throws NullPointerException here, and no event is sent.
        stopSessionParams.putString("chosen_sound", settings.chosenSound.name());

        // minutes buckets
        stopSessionParams.putString("session_minutes", sessionTimeBucket(durationMillis));

         // millis duration
        stopSessionParams.putLong("session_millis", durationMillis);
        Log.d(TAG, "logging session over: " + stopSessionParams.toString());

        logEvent("session_over", stopSessionParams);
    }

    public void logClose() {
    }

    public String sessionTimeBucket(long durationMillis) {
        // Whole minutes, truncated: 125000 ms gives 2, which maps to "2-3". A negative duration
        // falls through every check and stays "<1".
        long durationMinutes = (durationMillis / MINUTE_IN_MILLIS);
        String timeBucket = "<1";
        // Thresholds are tested from the highest down, so the first one met decides the bucket.
        if (durationMinutes >= 10) {
            timeBucket = "10+";
        } else if (durationMinutes >= 9) {
            timeBucket = "9-10";
        } else if (durationMinutes >= 8) {
            timeBucket = "8-9";
        } else if (durationMinutes >= 7) {
            timeBucket = "7-8";
        } else if (durationMinutes >= 6) {
            timeBucket = "6-7";
        } else if (durationMinutes >= 5) {
            timeBucket = "5-6";
        } else if (durationMinutes >= 4) {
            timeBucket = "4-5";
        } else if (durationMinutes >= 3) {
            timeBucket = "3-4";
        } else if (durationMinutes >= 2) {
            timeBucket = "2-3";
        } else if (durationMinutes >= 1) {
            timeBucket = "1-2";
        }
        return timeBucket;
    }
}
