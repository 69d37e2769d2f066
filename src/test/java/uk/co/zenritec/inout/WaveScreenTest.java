/*
 * Renders Main's wave through the DisplaySurface shadow, which records the frames the wave's
 * drawing thread produces. Helpers wait for the next frame, count this wave's drawing threads, and
 * advance real time and looper time together. The tests cover one frame's layout, a single drawing
 * thread after the surface goes and returns, the counter overlay, play and pause, bells, and the
 * time format.
 */
package uk.co.zenritec.inout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import uk.co.zenritec.inout.host.DisplaySurface;
import uk.co.zenritec.inout.model.Timer;
import uk.co.zenritec.inout.model.WaveValuator;
import uk.co.zenritec.inout.userinterface.WaveView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplaySurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveScreenTest {
    private static final int WAVE = Color.DKGRAY;

    private Main main;
    private WaveView wave;
    private DisplaySurface surface;

    /**
     * Waits, with a 5000 limit, for a frame numbered after the current count, so the returned
     * bitmap was drawn after the call.
     */
    private Bitmap nextFrame() throws InterruptedException {
        surface.awaitFrameAfter(surface.frames(), 5000);
        return surface.lastFrame();
    }

    private void start() throws InterruptedException {
        start(ControlsTest.startAccepted());
    }

    private void start(ActivityController<Main> controller) throws InterruptedException {
        main = controller.get();
        wave = main.findViewById(R.id.wave_view);
        surface = DisplaySurface.of(wave);
        nextFrame();
    }

    /** The threads drawing this test's wave. */
    private long renderThreads() {
        // Matches threads by the simple class name Runner, then follows two outer-instance fields
        // back to a view and compares it with this wave. Threads drawing other tests' waves are
        // therefore not counted.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getSimpleName().equals("Runner"))
                .filter(thread -> ReflectionHelpers.getField(ReflectionHelpers.getField(thread, "this$1"), "this$0") == wave)
                .count();
    }

    private void run(long millis) throws InterruptedException {
        // The real sleep lets the drawing thread move on, and idling the main looper by the same
        // span lets posted UI updates run.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void frameShowsBackgroundTwoCyclesOfWaveAndTheCircleNow() throws InterruptedException {
        start();
        Bitmap frame = nextFrame();
        int width = frame.getWidth();
        int height = frame.getHeight();
        Timer timer = main.timer;
        WaveValuator valuator = new WaveValuator(timer);
        long left = wave.getGlobalTime();
        long screen = 2 * timer.getCycleTime();
        int padding = height / 6;
        // Gets the breath value, from 0 to 1, at the middle of the two-cycle screen; the circle
        // and the background follow it.
        double now = valuator.getValue(left + screen / 2);

        // Teal, its saturation following the breath at the default fade of 70.
        float[] hsv = new float[3];
        Color.colorToHSV(frame.getPixel(width / 2, 2), hsv);
        assertEquals(180, hsv[0], 2);
        // Worked example: with fade 0.7, saturation is 0.30 at a breath value of 0 and 0.65 at a
        // value of 1.
        assertEquals(0.15 + (1 - 0.7 * (1 - now)) * 0.5, hsv[1], 0.02);

        for (int eighth = 1; eighth < 8; eighth += 2) {
            long t = left + screen * eighth / 8;
            // Time is spread over width + 20 pixels starting at -10, so the wave runs 10 pixels
            // past each edge. The middle time lands at width / 2.
            int x = (int) (-10 + (t - left) * (width + 20.0) / screen);
            // A value of 0 sits at height - padding and a value of 1 at padding, so the wave rises
            // as the value grows.
            int y = (int) (height - padding - (height - 2 * padding) * valuator.getValue(t));
            assertEquals("wave at " + eighth + "/8", WAVE, frame.getPixel(x, y));
        }

        int circleY = (int) (padding + (height - 2 * padding) * (1 - now));
        assertEquals(WAVE, frame.getPixel(width / 2, circleY));
        // The pixel 25 + 15 × now above the centre must be white: 25 pixels at a value of 0, 40 at
        // a value of 1.
        assertEquals(Color.WHITE, frame.getPixel(width / 2, circleY - (int) (25 + now * 15)));
    }

    @Test
    public void oneThreadDrawsWhenTheSurfaceIsMadeAgainAfterPausesAndResumes() throws InterruptedException {
        ActivityController<Main> controller = ControlsTest.startAccepted();
        start(controller);
        // Ends paused, with a resume in between; this sequence must not leave extra drawing
        // threads.
        controller.pause().resume().pause();
        // The surface goes while the activity is away, and comes back after it resumes.
        ViewGroup parent = (ViewGroup) wave.getParent();
        int index = parent.indexOfChild(wave);
        // Removing the view takes its surface away. The loop waits up to 500 × 10 ms for the
        // drawing threads to end.
        parent.removeView(wave);
        for (int wait = 0; renderThreads() > 0 && wait < 500; wait++) {
            Thread.sleep(10);
        }
        assertEquals(0, renderThreads());

        controller.resume();
        // The view goes back at the same index so the layout is unchanged. After the resume and
        // the new surface, exactly one thread must draw.
        parent.addView(wave, index);
        shadowOf(Looper.getMainLooper()).idle();
        nextFrame();
        assertEquals(1, renderThreads());
    }

    @Test
    public void countIsDrawnOnlyWhenSwitchedOn() throws InterruptedException {
        start();
        Bitmap off = nextFrame();
        main.findViewById(R.id.counter).performClick();
        Bitmap on = nextFrame();
        main.findViewById(R.id.counter).performClick();
        Bitmap offAgain = nextFrame();
        int size = off.getHeight() / 4;
        int top = off.getHeight() / 6;
        int changed = 0;
        for (int x = 100; x < 100 + size; x++) {
            for (int y = top; y < top + size; y++) {
                changed += on.getPixel(x, y) != off.getPixel(x, y) ? 1 : 0;
                assertEquals(off.getPixel(x, y), offAgain.getPixel(x, y));
            }
        }
        // More than 50 pixels in the square from x 100 and y at a sixth of the height must change
        // when the counter is on. Turning it off again must restore every pixel.
        assertTrue(changed > 50);
    }

    /** Seconds on the time display, which shows m:ss below an hour. */
    private int seconds() {
        String[] parts = ((TextView) main.findViewById(R.id.timer)).getText().toString().split(":");
        // Minutes times 60 plus seconds, so "1:05" gives 65.
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private void tapTime() {
        main.findViewById(R.id.timer).performClick();
        // Tapping the time resets it, and one update interval lets the display show 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Main.TIME_UPDATE_INTERVAL));
        assertEquals(0, seconds());
    }

    @Test
    public void playMovesWaveAndTimePauseFreezesThemAndTappingTimeRestartsIt() throws InterruptedException {
        start();
        long frozen = wave.getGlobalTime();
        main.findViewById(R.id.playpause).performClick();
        assertTrue(main.findViewById(R.id.playpause).isSelected());
        tapTime();
        run(1500);
        int played = seconds();
        // 1.5 s of play shows as 1 or 2, depending on where the display's updates fall.
        assertTrue(played + " s", played == 1 || played == 2);
        assertTrue(wave.getGlobalTime() > frozen + 1000);

        main.findViewById(R.id.playpause).performClick();
        assertFalse(main.findViewById(R.id.playpause).isSelected());
        // Waiting for a frame after pausing lets any frame drawn before the pause land before the
        // frozen time is read.
        nextFrame();
        frozen = wave.getGlobalTime();
        played = seconds();
        run(1200);
        assertEquals(frozen, wave.getGlobalTime());
        assertEquals(played, seconds());

        main.findViewById(R.id.playpause).performClick();
        run(1500);
        int more = seconds() - played;
        assertTrue(more + " s more", more == 1 || more == 2);
        tapTime();
    }

    private int bells() {
        // Reads the player's SoundPool from its soundPool field and sums the playbacks of all four
        // bell resources.
        SoundPool pool = ReflectionHelpers.getField(main.soundPlayer, "soundPool");
        int played = 0;
        for (int bell : new int[] {R.raw.delictabellg, R.raw.delicatebellcg, R.raw.delicatebelle, R.raw.delicatebellce}) {
            played += shadowOf(pool).getResourcePlaybacks(bell).size();
        }
        return played;
    }

    @Test
    public void chosenSoundPlaysAsTheBreathGoesOnUntilPauseOrSoundsOff() throws InterruptedException {
        start();
        main.findViewById(R.id.sounds).performClick();
        main.findViewById(R.id.bells).performClick();
        main.findViewById(R.id.playpause).performClick();
        run(2500);
        int rung = bells();
        assertTrue(rung + " bells", rung >= 2);

        main.findViewById(R.id.playpause).performClick();
        run(1500);
        assertEquals(rung, bells());

        main.findViewById(R.id.playpause).performClick();
        run(1500);
        assertTrue(bells() > rung);
        // Turning sounds off stops bells even while playing.
        main.findViewById(R.id.sounds).performClick();
        rung = bells();
        run(1500);
        assertEquals(rung, bells());
    }

    @Test
    public void timeShowsMinutesThenHours() throws InterruptedException {
        main = ControlsTest.startAccepted().get();
        // Below an hour, the minutes carry no leading zero. From 3600 s hours appear, so 3725 s,
        // which is 1 h 2 min 5 s, shows as "1:02:05".
        String[] expected = {"0:00", "0:59", "1:05", "59:59", "1:00:00", "1:02:05", "12:00:00"};
        long[] seconds = {0, 59, 65, 3599, 3600, 3725, 43200};
        for (int i = 0; i < seconds.length; i++) {
            assertEquals(expected[i], ReflectionHelpers.callInstanceMethod(main, "getTimeString",
                    ClassParameter.from(long.class, seconds[i])));
        }
    }
}
