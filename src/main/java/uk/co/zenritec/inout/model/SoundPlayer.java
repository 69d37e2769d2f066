/*
 * Plays a sound for each timer tick in one of four modes chosen by load. Three modes use short
 * SoundPool samples: one at the start of each phase, one on every tick, or one on every tick with
 * a separate sound on phase changes. The fourth uses looping MediaHandler tracks that switch with
 * the phase. load must be called before playOnTick, since it creates the SoundPool the sample
 * modes use. Each new sound fades out the previous one, and fades of pool streams run as repeated
 * posts to a main-thread Handler every 50 ms.
 */
package uk.co.zenritec.inout.model;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.hilt.android.qualifiers.ApplicationContext;

import uk.co.zenritec.inout.R;
import uk.co.zenritec.inout.userinterface.SoundChoice;

@Singleton
public class SoundPlayer {

    /**
     * Source-only annotation marking ints that hold one of these mode constants; it adds no
     * runtime check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SoundMode {
        int SOUND_AT_START_OF_PHASE = 0;
        int EVERY_TICK = 1;
        int EVERY_TICK_WITH_CHANGE_SOUND = 2;
        int CONTINUOUS_SOUND = 3;
    }

    /**
     * Slot indexes into soundIds and streamIds, and the first four also into mediaHandlers. index
     * maps each phase onto the first four.
     */
    public static final int INHALE = 0;
    public static final int IN_HOLD = 1;
    public static final int EXHALE = 2;
    public static final int OUT_HOLD = 3;
    public static final int CHANGE_PHASE = 4;

    /**
     * Marks an empty slot in soundIds. In currentlyPlayingStreamId and currentMediaHandlerIndex it
     * means nothing is playing.
     */
    public static final int NO_SOUND = -1;

    /**
     * Pool sample id for each slot. The phase-change slot is loaded only by the WOOD choice.
     */
    private final int[] soundIds = new int[] {NO_SOUND, NO_SOUND, NO_SOUND, NO_SOUND, NO_SOUND};
    private final int[] streamIds = new int[5];
    private int currentlyPlayingStreamId;
    private MediaHandler[] mediaHandlers = new MediaHandler[] {null, null, null, null};
    private int currentMediaHandlerIndex = NO_SOUND;

    /**
     * Phase at the previous tick. It is null after load, so the first tick always counts as a
     * change.
     */
    private Timer.Phase lastPhase;
    @SoundMode
    private int mode;
    private SoundPool soundPool;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Inject
    public SoundPlayer(@ApplicationContext Context context) {
        for (int i = 0; i < mediaHandlers.length; i++) {
            mediaHandlers[i] = new MediaHandler(context);
        }
    }

    /**
     * Order matters: samples are unloaded from the old pool and every MediaHandler is released
     * before the pool itself is released and replaced. On the first call every slot is NO_SOUND,
     * so the still-null pool is never touched. The new pool plays at most four streams at once.
     */
    public void load(Context context, SoundChoice.ChosenSound chosenOne) {
        for (int soundId : soundIds) {
            if (soundId != NO_SOUND) {
                soundPool.unload(soundId);
            }
        }
        for (int i = 0; i < mediaHandlers.length; i++) {
            // Releasing a handler that was never loaded only logs, which covers the hold handlers
            // that never get a track.
            mediaHandlers[i].release();
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        lastPhase = null;
        switch (chosenOne) {
            case WOOD:
                soundIds[INHALE] = soundPool.load(context, R.raw.click, 1);
                soundIds[IN_HOLD] = soundPool.load(context, R.raw.click, 1);
                soundIds[EXHALE] = soundPool.load(context, R.raw.click, 1);
                soundIds[OUT_HOLD] = soundPool.load(context, R.raw.click, 1);
                soundIds[CHANGE_PHASE] = soundPool.load(context, R.raw.click2, 1);
                mode = SoundMode.EVERY_TICK_WITH_CHANGE_SOUND;
                break;
            case BELLS: {
                soundIds[INHALE] = soundPool.load(context, R.raw.delictabellg, 1);
                soundIds[IN_HOLD] = soundPool.load(context, R.raw.delicatebellcg, 1);
                soundIds[EXHALE] = soundPool.load(context, R.raw.delicatebelle, 1);
                soundIds[OUT_HOLD] = soundPool.load(context, R.raw.delicatebellce, 1);
                mode = SoundMode.EVERY_TICK;
                break;
            }
            case FLUTE:
                mediaHandlers[INHALE].load(R.raw.flutehighc, true);
                mediaHandlers[EXHALE].load(R.raw.fluteg, true);
                soundIds[INHALE] = NO_SOUND;
                soundIds[IN_HOLD] = NO_SOUND;
                soundIds[EXHALE] = NO_SOUND;
                soundIds[OUT_HOLD] = NO_SOUND;
                mode = SoundMode.CONTINUOUS_SOUND;
                break;
            case AMBIENT:
                mediaHandlers[INHALE].load(R.raw.inhale_60s, true);
                mediaHandlers[EXHALE].load(R.raw.exhale_60s, true);
                soundIds[INHALE] = NO_SOUND;
                soundIds[IN_HOLD] = NO_SOUND;
                soundIds[EXHALE] = NO_SOUND;
                soundIds[OUT_HOLD] = NO_SOUND;
                mode = SoundMode.CONTINUOUS_SOUND;
                break;
            default:
                soundIds[INHALE] = soundPool.load(context, R.raw.piano_cfa, 1);
                soundIds[IN_HOLD] = soundPool.load(context, R.raw.piano_cea, 1);
                soundIds[EXHALE] = soundPool.load(context, R.raw.piano_ceg, 1);
                soundIds[OUT_HOLD] = soundPool.load(context, R.raw.piano_cea, 1);
                mode = SoundMode.SOUND_AT_START_OF_PHASE;
                break;
        }
    }

    /**
     * Called on each tick with the current phase. In the start-of-phase mode, ticks IN, IN,
     * IN_HOLD play the inhale sample once and then the in-hold sample. In the change-sound mode
     * the same ticks play click2, click, click2.
     */
    public void playOnTick(Timer.Phase phase) {
        int index = NO_SOUND;
        switch (mode) {
            case SoundMode.SOUND_AT_START_OF_PHASE:
                if (phase == lastPhase) {
                    return;
                }
                index = index(phase);
                break;
            case SoundMode.EVERY_TICK:
                index = index(phase);
                break;
            case SoundMode.EVERY_TICK_WITH_CHANGE_SOUND:
                if (phase != lastPhase) {
                    index = CHANGE_PHASE;
                } else {
                    index = index(phase);
                }
                break;
            // The continuous mode hands over to MediaHandler and skips the pool-stream code below.
            case SoundMode.CONTINUOUS_SOUND:
                if (phase == lastPhase) {
                    return;
                }
                playMedia(phase);
                lastPhase = phase;
                return;
        }
        lastPhase = phase;

        // Each newly played sample fades the previous stream out over about 200 ms, so in the
        // every-tick modes consecutive samples overlap briefly rather than cutting off.
        fadeoutCurrentSound();
        if (index != NO_SOUND) {
            boolean loop = (mode == SoundMode.CONTINUOUS_SOUND);
            currentlyPlayingStreamId = fadeIn(index, loop);
        } else {
            // With nothing played there is no stream to fade on the next tick.
            currentlyPlayingStreamId = NO_SOUND;
        }
    }


    /**
     * Fades out the previous track and starts the new phase's handler with a 100 ms fade-in. Only
     * the inhale and exhale handlers get a track in load, so a hold phase picks an unloaded
     * handler whose play only logs, and holds are silent.
     */
    private void playMedia(Timer.Phase phase) {
        fadeoutCurrentSound();
        currentMediaHandlerIndex = index(phase);
        mediaHandlers[currentMediaHandlerIndex].play(100);
    }

    /**
     * currentMediaHandlerIndex is not reset, so the same handler can get stop again later; its
     * stop then returns early with a log once it is no longer playing.
     */
    private void fadeoutCurrentSound() {
        if (currentlyPlayingStreamId != NO_SOUND) {
            fadeOut(currentlyPlayingStreamId, true);
        }
        if (currentMediaHandlerIndex != NO_SOUND) {
            mediaHandlers[currentMediaHandlerIndex].stop(100);
        }
    }


    /**
     * Stops the pool stream at once but fades the media track over 100 ms. Neither index is
     * cleared.
     */
    public void stop() {
        if (currentlyPlayingStreamId != NO_SOUND && soundPool != null) {
            soundPool.stop(currentlyPlayingStreamId);
        }
        if (currentMediaHandlerIndex != NO_SOUND) {
            mediaHandlers[currentMediaHandlerIndex].stop(100);
        }

    }

    /**
     * Starts the sample silent, then raises its volume by 0.3 every 50 ms: 0.3, 0.6, 0.9 and a
     * last step to 1.2, so the fade-in takes four steps, about 200 ms. The stream id is kept in
     * streamIds[which] because the runnable reads it from there. A loop count of -1 repeats
     * forever and 0 plays once.
     */
    private int fadeIn(final int which, boolean neverStop) {
        streamIds[which] = soundPool.play(soundIds[which], 0, 0, 0, neverStop? -1 : 0, 1f);
        final float[] streamVolume = {0f};
        final Runnable increaseVolume = new Runnable() {
            @Override
            public void run() {
                streamVolume[0] += 0.3f;
                soundPool.setVolume(streamIds[which], streamVolume[0], streamVolume[0]);
                if (streamVolume[0] < 0.91) {
                    handler.postDelayed(this, 50);
                }
            }
        };
        handler.postDelayed(increaseVolume, 50);
        return streamIds[which];
    }

    /**
     * Starts from full volume and steps down every 50 ms. The quick step is 0.25 (0.75, 0.5, 0.25,
     * 0, about 200 ms) and the slow step is 0.1 (about ten steps). The stream is stopped once the
     * volume is at or below 0.01.
     */
    private final void fadeOut(final int streamId, final boolean quickly) {
        final float[] streamVolume = {1.0f};
        final Runnable decreaseVolume = new Runnable() {
            @Override
            public void run() {
                streamVolume[0] -= quickly ? 0.25f : 0.1f;
                soundPool.setVolume(streamId, streamVolume[0], streamVolume[0]);
                if (streamVolume[0] > 0.01) {
                    handler.postDelayed(this, 50);
                } else {
                    soundPool.stop(streamId);
                }
            }
        };
        handler.postDelayed(decreaseVolume, 50);

    }

    /**
     * Maps each phase to its slot. Switching on a null phase throws NullPointerException.
     */
    private int index(Timer.Phase phase) {
        switch (phase) {
            case IN: return INHALE;
            case IN_HOLD: return IN_HOLD;
            case OUT: return EXHALE;
            case OUT_HOLD: return OUT_HOLD;
            default: return NO_SOUND;
        }
    }

}
