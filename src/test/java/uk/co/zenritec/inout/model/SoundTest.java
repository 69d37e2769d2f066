/*
 * Tests how SoundPlayer picks and plays sounds on each Timer phase tick. Short sounds are counted
 * through the shadow SoundPool's playbacks per resource, while looping sounds are checked on the
 * MediaHandler players at the SoundPlayer.INHALE and EXHALE indices. The static helpers media and
 * within are shared with MediaHandlerTest. JUnit makes a new instance for each test, so each test
 * starts with a fresh SoundPlayer.
 */
package uk.co.zenritec.inout.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import uk.co.zenritec.inout.R;
import uk.co.zenritec.inout.userinterface.SoundChoice.ChosenSound;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SoundPlayer player = new SoundPlayer(app);

    @Before
    public void decoder() {
        // The device's decoder: every sound can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Counts how often the shadow SoundPool has played the given resource.
     */
    private int played(int resource) {
        SoundPool pool = ReflectionHelpers.getField(player, "soundPool");
        return shadowOf(pool).getResourcePlaybacks(resource).size();
    }

    /**
     * Static and typed Object, so MediaHandlerTest can use it too; it reads MediaHandler's private
     * "mediaPlayer" field.
     */
    static MediaPlayer media(Object handler) {
        return ReflectionHelpers.getField(handler, "mediaPlayer");
    }

    private MediaPlayer media(int index) {
        // The index is a slot in SoundPlayer's private mediaHandlers array, such as
        // SoundPlayer.INHALE.
        MediaHandler[] handlers = ReflectionHelpers.getField(player, "mediaHandlers");
        return media(handlers[index]);
    }

    /**
     * Polls every 10 ms, idling the main looper each round so posted fade steps run. The condition
     * is checked before the deadline, so a condition that is already true passes at once, even
     * with 0 ms.
     */
    static void within(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Fails with "not within N ms" once the deadline passes and the condition is still
            // false.
            assertTrue("not within " + millis + " ms", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Loads the sound, then ticks once in each of the given phases. */
    private void play(ChosenSound sound, Timer.Phase... ticks) {
        player.load(app, sound);
        for (Timer.Phase phase : ticks) {
            player.playOnTick(phase);
        }
    }

    @Test
    public void pianoPlaysAtTheStartOfEachPhase() {
        // The five ticks hold four phase starts, because the second IN tick continues the same
        // phase. The counts 1 + 2 + 1 = 4 give one chord for each phase start.
        play(ChosenSound.PIANO, Timer.Phase.IN, Timer.Phase.IN, Timer.Phase.IN_HOLD, Timer.Phase.OUT, Timer.Phase.OUT_HOLD);
        assertEquals(1, played(R.raw.piano_cfa));
        assertEquals(2, played(R.raw.piano_cea));
        assertEquals(1, played(R.raw.piano_ceg));
    }

    @Test
    public void bellsRingEverySecondAndWoodMarksANewPhase() {
        // Three ticks give 2 + 1 = 3 rings, one for every tick.
        play(ChosenSound.BELLS, Timer.Phase.IN, Timer.Phase.IN, Timer.Phase.OUT);
        assertEquals(2, played(R.raw.delictabellg));
        assertEquals(1, played(R.raw.delicatebelle));

        // Four ticks give four clicks, 2 + 2, one per tick; two of the ticks begin a new phase.
        play(ChosenSound.WOOD, Timer.Phase.IN, Timer.Phase.IN, Timer.Phase.IN, Timer.Phase.IN_HOLD);
        assertEquals(2, played(R.raw.click2));
        assertEquals(2, played(R.raw.click));
    }

    @Test
    public void fluteAndAmbientLoopAndSwapBetweenInAndOut() throws InterruptedException {
        player.load(app, ChosenSound.FLUTE);
        player.playOnTick(Timer.Phase.IN);
        assertTrue(media(SoundPlayer.INHALE).isPlaying());
        assertTrue(media(SoundPlayer.INHALE).isLooping());
        player.playOnTick(Timer.Phase.IN_HOLD);
        // The inhale loop fades out rather than stopping at once, so this waits instead of
        // asserting immediately.
        within(1000, () -> !media(SoundPlayer.INHALE).isPlaying());
        player.playOnTick(Timer.Phase.OUT);
        assertTrue(media(SoundPlayer.EXHALE).isPlaying());
        // Stopping fades the exhale loop out as well, hence the wait.
        player.stop();
        within(1000, () -> !media(SoundPlayer.EXHALE).isPlaying());

        // Loaded again after a pause in the same phase, the sound starts again.
        player.load(app, ChosenSound.AMBIENT);
        player.playOnTick(Timer.Phase.OUT);
        assertTrue(media(SoundPlayer.EXHALE).isPlaying());
        // Choosing a looping sound plays no piano chord through the pool.
        assertEquals(0, played(R.raw.piano_cfa));
    }
}
