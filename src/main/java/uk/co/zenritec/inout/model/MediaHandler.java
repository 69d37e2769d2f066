/*
 * Wraps one MediaPlayer and fades its volume in or out over a given time, using a separate daemon
 * java.util.Timer for each fade. load must come before play. play, pause and stop set the playing
 * flag first, and the fade tasks poll playing and loaded so they end early when a later call or a
 * release overrides them. Every volume change goes through updateVolume, which steps an integer
 * level from 0 to 100 and maps it to the player's 0 to 1 volume on a log curve.
 */
package uk.co.zenritec.inout.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.TimerTask;

public class MediaHandler {
    private static final int INT_VOLUME_MAX = 100;
    private static final int INT_VOLUME_MIN = 0;
    private static final float FLOAT_VOLUME_MAX = 1;
    private static final float FLOAT_VOLUME_MIN = 0;
    private static final String TAG = MediaHandler.class.getSimpleName();
    /**
     * Counts the instances created so far, so each one gets a distinct id for log messages.
     */
    private static int count = 0;

    private int id = ++count;
    private Context context;
    /**
     * volatile because the fade tasks read these flags on their own timer threads while callers
     * change them.
     */
    private volatile boolean playing;
    private volatile boolean loaded;
    private MediaPlayer mediaPlayer;
    /**
     * Integer volume step from 0 to 100, shared between callers and fade tasks and turned into a
     * player volume by updateVolume.
     */
    private int iVolume;


    public MediaHandler(Context context) {
        this.context = context;
    }

    /**
     * Releases any earlier player before creating the new one, so reloading does not keep the old
     * player. The loop flag makes the sound repeat until it is paused or stopped.
     */
    public void load(int resourceId, boolean loop) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(context, resourceId);
        mediaPlayer.setLooping(loop);
        loaded = true;
    }

    /**
     * With a positive duration the sound starts silent and rises one step per tick. Otherwise it
     * starts at full volume at once. Calling play while the player is already running restarts the
     * fade from zero without restarting the sound.
     */
    public void play(int durationMillis) {
        if (!loaded) {
            Log.d(TAG, "play when not loaded");
            return;
        }
        playing = true;
        if (durationMillis > 0) {
            iVolume = INT_VOLUME_MIN;
        } else {
            iVolume = INT_VOLUME_MAX;
        }
        updateVolume(0);
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        if (durationMillis > 0) {
            // The true argument runs the task on a daemon thread.
            final java.util.Timer timer = new java.util.Timer(true);
            TimerTask fadeTask = new TimerTask() {
                @Override
                public void run() {
                    // A pause, stop or release during the fade clears playing and ends it, so it
                    // neither fights the fade-out over the volume nor touches a released player.
                    if (!playing) {
                        timer.cancel();
                        timer.purge();
                        return;
                    }
                    updateVolume(1);
                    if (iVolume == INT_VOLUME_MAX) {
                        timer.cancel();
                        timer.purge();
                    }
                }
            };
            // Dividing by 100 spreads the 100 volume steps over the duration: 2000 ms gives a 20
            // ms tick. Durations under 100 ms would give 0, so the tick is raised to 1 ms.
            int interval = durationMillis / 100;
            if (interval == 0) {
                interval = 1;
            }
            timer.schedule(fadeTask, interval, interval);
        }
    }


    /**
     * Mirror of play. With a duration the volume starts at full and falls one step per tick, and
     * the player is paused and rewound once it reaches zero. With no duration the volume is set to
     * zero at once and the player keeps running silently.
     */
    public void pause(int durationMillis) {
        if (!playing) {
            return;
        }
        playing = false;
        if (durationMillis > 0) {
            iVolume = INT_VOLUME_MAX;
        } else {
            iVolume = INT_VOLUME_MIN;
        }
        updateVolume(0);
        if (durationMillis > 0) {
            final java.util.Timer timer = new java.util.Timer(true);
            TimerTask fadeTask = new TimerTask() {
                @Override
                public void run() {
                    // A play() during the fade sets playing back to true, and a release clears
                    // loaded; the task then stops without pausing or lowering volume further.
                    if (playing || !loaded) {
                        // Resumed or released
                        timer.cancel();
                        timer.purge();
                        return;
                    }
                    updateVolume(-1);
                    if (iVolume == INT_VOLUME_MIN) {
                        // The isPlaying check skips the pause and seek when the player has already
                        // stopped, for example a non-looping sound that ended during the fade.
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            mediaPlayer.seekTo(0);
                        }
                        timer.cancel();
                        timer.purge();
                    }
                }
            };
            int interval = durationMillis / 100;
            if (interval == 0) {
                interval = 1;
            }
            timer.schedule(fadeTask, interval, interval);
        }
    }

    /**
     * Same fade-out as pause, except that this task ends early only on release and not on a later
     * play().
     */
    public void stop(int durationMillis) {
        if (!playing) {
            Log.d(TAG, "stop when not playing");
            return;
        }
        playing = false;
        try {
            if (durationMillis > 0) {
                iVolume = INT_VOLUME_MAX;
            } else {
                iVolume = INT_VOLUME_MIN;
            }
            updateVolume(0);
            if (durationMillis > 0) {
                final java.util.Timer timer = new java.util.Timer(true);
                TimerTask fadeTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (!loaded) {
                            timer.cancel();
                            timer.purge();
                            return;
                        }
                        updateVolume(-1);
                        if (iVolume == INT_VOLUME_MIN) {
                            mediaPlayer.pause();
                            mediaPlayer.seekTo(0);
                            timer.cancel();
                            timer.purge();
                        }
                    }
                };
                int interval = durationMillis / 100;
                if (interval == 0) {
                    interval = 1;
                }
                timer.schedule(fadeTask, interval, interval);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Calling release twice, or before load, only logs.
     */
    public void release() {
        if (!loaded) {
            Log.d(TAG, "release when not loaded. id: " + id);
            return;
        }
        // The player is stopped only if playing; release then happens whether or not it was
        // playing, and a running fade sees loaded false and ends.
        if (playing) {
            mediaPlayer.stop();
            playing = false;
        }
        loaded = false;
        mediaPlayer.release();
    }

    private void updateVolume(int increment) {
        iVolume += increment;
        if (iVolume < INT_VOLUME_MIN) {
            iVolume = INT_VOLUME_MIN;
        } else if (iVolume > INT_VOLUME_MAX) {
            iVolume = INT_VOLUME_MAX;
        }
        //Set volume level based on value using log scale
        float fVolume = 1 - ((float) Math.log(INT_VOLUME_MAX - iVolume) / (float) Math.log(INT_VOLUME_MAX));
        if (fVolume < FLOAT_VOLUME_MIN) {
            fVolume = FLOAT_VOLUME_MIN;
        } else if (fVolume > FLOAT_VOLUME_MAX) {
            fVolume = FLOAT_VOLUME_MAX;
        }



        // Both channels get the same value, so the sound stays centred.
        mediaPlayer.setVolume(fVolume, fVolume);
    }

}
