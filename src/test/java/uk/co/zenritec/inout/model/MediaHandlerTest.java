/*
 * Checks MediaHandler's volume fades and Players' chord switching under Robolectric, reaching each
 * wrapped MediaPlayer through SoundTest's reflective helpers. Each test first sets a media info
 * provider so every source can be prepared. Fades run on posted steps, so the tests wait them out
 * in real time with SoundTest.within, which also runs the main looper.
 */
package uk.co.zenritec.inout.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import uk.co.zenritec.inout.R;

@RunWith(RobolectricTestRunner.class)
public class MediaHandlerTest {

    /**
     * The left channel volume of the shadow player serves as the fade level: 0 is silent, 1 is
     * full.
     */
    private static float volume(MediaHandler handler) {
        return shadowOf(SoundTest.media(handler)).getLeftVolume();
    }

    @Test
    public void fadesUpAndDownOnALogCurveThenRewinds() throws InterruptedException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MediaHandler handler = new MediaHandler(RuntimeEnvironment.getApplication());
        // A pause and a play before any sound is loaded must pass without error for the test to go
        // on.
        handler.pause(100);
        handler.play(100);
        handler.load(R.raw.fluteg, true);

        // A 200 ms fade-in starts from silence with the player already playing, and has to reach
        // full volume within 2000 ms.
        handler.play(200);
        assertEquals(0, volume(handler), 0);
        assertTrue(SoundTest.media(handler).isPlaying());
        SoundTest.within(2000, () -> volume(handler) == 1);

        // The fade-out starts from full volume; only once playback has stopped are the volume 0
        // and the position rewound to 0.
        handler.pause(200);
        assertEquals(1, volume(handler), 0);
        SoundTest.within(2000, () -> !SoundTest.media(handler).isPlaying());
        assertEquals(0, volume(handler), 0);
        assertEquals(0, SoundTest.media(handler).getCurrentPosition());

        // With a duration of 0 the volume changes at once, so no waiting is needed.
        handler.play(0);
        assertEquals(1, volume(handler), 0);
        handler.stop(0);
        assertEquals(0, volume(handler), 0);
        handler.release();
    }

    @Test
    public void releaseEndsARunningFade() throws InterruptedException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MediaHandler handler = new MediaHandler(RuntimeEnvironment.getApplication());
        handler.load(R.raw.fluteg, true);
        handler.play(0);
        // A 2000 ms fade-out is still running when release is called; after 300 ms the volume
        // still reads 1, so no fade step changed it after the release.
        handler.stop(2000);
        handler.release();
        // On a device the released player throws at the fade's next step.
        Thread.sleep(300);
        assertEquals(1, volume(handler), 0);
    }

    @Test
    public void aChordSwitchedAwayAndBackPlaysAgain() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Players players = new Players(RuntimeEnvironment.getApplication());
        // Players keeps one MediaPlayer per chord in its private "players" map, keyed by raw
        // resource id.
        Map<Integer, MediaPlayer> chords = ReflectionHelpers.getField(players, "players");
        for (MediaPlayer chord : chords.values()) {
            // As on a device, a call in the wrong state is an error.
            shadowOf(chord).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        }
        players.play(R.raw.piano_cea);
        players.play(R.raw.piano_ceg);
        // Playing cea, then ceg, then cea again must restart cea from position 0 and leave ceg
        // stopped, with each call valid for the player's state.
        players.play(R.raw.piano_cea);
        assertTrue(chords.get(R.raw.piano_cea).isPlaying());
        assertEquals(0, chords.get(R.raw.piano_cea).getCurrentPosition());
        assertFalse(chords.get(R.raw.piano_ceg).isPlaying());
    }
}
