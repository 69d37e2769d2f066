/*
 * Checks three things through Robolectric's log capture. Ending a session logs one session_over
 * event with the breathing settings, but only after the terms were accepted. Turning analytics off
 * stops later events. Session lengths map to minute buckets.
 */
package uk.co.zenritec.inout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Analytics events are read from the log lines the service writes under this tag, in the order
     * they were written.
     */
    private static List<ShadowLog.LogItem> events() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics");
    }

    @Test
    public void stoppingLogsTheSessionOnceAcceptedAndOptingOutStopsCollection() {
        // Collection on from the start, as the service has it unless told otherwise.
        FirebaseAnalytics service = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        service.setAnalyticsCollectionEnabled(true);
        // The terms were never accepted on this start, so stopping the activity must log nothing.
        Robolectric.buildActivity(Main.class).setup().pause().stop();
        assertTrue(events().isEmpty());

        ActivityController<Main> accepted = ControlsTest.startAccepted().pause().stop();
        assertEquals(1, events().size());
        String event = events().get(0).msg;
        assertEquals(Log.INFO, events().get(0).type);
        assertTrue(event, event.startsWith("session_over "));
        // These are the defaults of a fresh start: in 4 s, in-hold 7 s, out 8 s, out-hold 0 s,
        // sounds off, piano chosen.
        for (String param : new String[] {"in_duration=4", "in_hold_duration=7", "out_duration=8",
                "out_hold_duration=0", "sounds_on=false", "maxi_times_on=false", "bg_colour=0xff008080",
                "chosen_sound=PIANO", "session_minutes=<1", "since_start=0"}) {
            assertTrue(param + " in " + event, event.contains(param));
        }

        // Turning the helper off must also stop events logged straight to the service, so the
        // count stays at one.
        accepted.get().analyticsHelper.setEnabled(false);
        service.logEvent("screen_view", null);
        assertEquals(1, events().size());
    }

    @Test
    public void sessionsAreBucketedByWholeMinutes() {
        AnalyticsHelper helper = new AnalyticsHelper(RuntimeEnvironment.getApplication());
        // Pairs by index: 59_999 ms is still under a minute so gives "<1", 60_000 starts "1-2",
        // 600_000 and above give "10+", and a negative time falls in "<1".
        long[] millis = {-1, 0, 59_999, 60_000, 119_999, 120_000, 540_000, 599_999, 600_000, 86_400_000};
        String[] buckets = {"<1", "<1", "<1", "1-2", "1-2", "2-3", "9-10", "9-10", "10+", "10+"};
        for (int i = 0; i < millis.length; i++) {
            assertEquals(millis[i] + " ms", buckets[i], helper.sessionTimeBucket(millis[i]));
        }
    }
}
