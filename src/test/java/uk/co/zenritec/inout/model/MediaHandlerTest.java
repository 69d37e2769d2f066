package uk.co.zenritec.inout.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import uk.co.zenritec.inout.R;

@RunWith(RobolectricTestRunner.class)
public class MediaHandlerTest {

    private static float volume(MediaHandler handler) {
        return shadowOf(SoundTest.media(handler)).getLeftVolume();
    }

    @Test
    public void fadesUpAndDownOnALogCurveThenRewinds() throws InterruptedException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MediaHandler handler = new MediaHandler(RuntimeEnvironment.getApplication());
        handler.pause(100);
        handler.play(100);
        handler.load(R.raw.fluteg, true);

        handler.play(200);
        assertEquals(0, volume(handler), 0);
        assertTrue(SoundTest.media(handler).isPlaying());
        SoundTest.within(2000, () -> volume(handler) == 1);

        handler.pause(200);
        assertEquals(1, volume(handler), 0);
        SoundTest.within(2000, () -> !SoundTest.media(handler).isPlaying());
        assertEquals(0, volume(handler), 0);
        assertEquals(0, SoundTest.media(handler).getCurrentPosition());

        handler.play(0);
        assertEquals(1, volume(handler), 0);
        handler.stop(0);
        assertEquals(0, volume(handler), 0);
        handler.release();
    }
}
