/*
 * Holds the user's preferences as public fields that Main reads and changes directly, and mirrors
 * them to a private SharedPreferences file. readSettings fills every field from stored values or
 * defaults, and saveSettings writes them all back with apply. Three key names come from Main's
 * constants so that both classes use the same keys.
 */
package uk.co.zenritec.inout;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import uk.co.zenritec.inout.userinterface.SoundChoice;

public class Settings {
    private static final String PREFS_NAME = "inOutSettings";
    private static final String COUNT_X = "countX";
    private static final String COUNT_Y = "countY";
    private static final String OUT_MILLIS = "outMillis";
    private static final String IN_MILLIS = "inMillis";
    private static final String OUT_HOLD_MILLIS = "outHoldMillis";
    private static final String IN_HOLD_MILLIS = "inHoldMillis";
    private static final String BACKGROUND_COLOUR = "backgroundColour";
    private static final String FADE = "FADE";
    private static final String MAXI_TIMES = "MAXI_TIMES";
    private static final String SOUND_CHOICE = "SOUND_CHOICE";
    private static final String TSANDCS = "TSANDCS";

    /**
     * Default phase durations are in milliseconds: 4 s in, 7 s holding in, 8 s out and no hold
     * after breathing out.
     */
    private static final int DEFAULT_IN_DURATION = 4000;
    private static final int DEFAULT_OUT_DURATION = 8000;
    private static final int DEFAULT_HOLD_IN_DURATION = 7000;
    private static final int DEFAULT_HOLD_OUT_DURATION = 0;
    private static final int DEFAULT_FADE = 70;
    public float countX;
    public float countY;
    /**
     * Phase durations in milliseconds; Main's sliders keep them at whole seconds.
     */
    public int inMillis;
    public int outMillis;
    public int inHoldMillis;
    public int outHoldMillis;
    public int fade;
    public int backgroundColour;

    public boolean keepAwake;
    public boolean onScreenCountOn;
    public boolean soundOn;
    public boolean maxiTimes;
    public SoundChoice.ChosenSound chosenSound;
    public boolean termsAccepted;


    /**
     * Missing keys fall back to defaults: keep-awake on, on-screen count and sound off, the teal
     * colour resource as background, the piano option as the sound and terms not accepted. The
     * sound is stored as a resource id and turned back into a choice by fromId.
     */
    public void readSettings(Context context) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        keepAwake = settings.getBoolean(Main.KEEP_AWAKE, true);
        onScreenCountOn = settings.getBoolean(Main.ON_SCREEN_COUNT_ON, false);
        soundOn = settings.getBoolean(Main.SOUND_ON, false);
        countX = settings.getFloat(COUNT_X, 0);
        countY = settings.getFloat(COUNT_Y, 0);
        inMillis = settings.getInt(IN_MILLIS, DEFAULT_IN_DURATION);
        outMillis = settings.getInt(OUT_MILLIS, DEFAULT_OUT_DURATION);
        inHoldMillis = settings.getInt(IN_HOLD_MILLIS, DEFAULT_HOLD_IN_DURATION);
        outHoldMillis = settings.getInt(OUT_HOLD_MILLIS, DEFAULT_HOLD_OUT_DURATION);
        backgroundColour = settings.getInt(BACKGROUND_COLOUR, ContextCompat.getColor(context, R.color.teal));
        maxiTimes = settings.getBoolean(MAXI_TIMES, false);
        // Reading the sound choice depends on fromId accepting whatever id was saved earlier, or
        // the piano id by default.
        chosenSound = SoundChoice.ChosenSound.fromId(settings.getInt(SOUND_CHOICE, R.id.piano));
        fade = settings.getInt(FADE, DEFAULT_FADE);
        termsAccepted = settings.getBoolean(TSANDCS, false);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so it
     * is quick enough to call from UI events.
     */
    public void saveSettings(Context context) {
        final SharedPreferences.Editor settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        settings.putBoolean(Main.ON_SCREEN_COUNT_ON, onScreenCountOn);
        settings.putBoolean(Main.SOUND_ON, soundOn);
        settings.putBoolean(Main.KEEP_AWAKE, keepAwake);
        settings.putFloat(COUNT_X, countX);
        settings.putFloat(COUNT_Y, countY);
        settings.putInt(OUT_MILLIS, outMillis);
        settings.putInt(IN_MILLIS, inMillis);
        settings.putInt(OUT_HOLD_MILLIS, outHoldMillis);
        settings.putInt(IN_HOLD_MILLIS, inHoldMillis);
        settings.putInt(BACKGROUND_COLOUR, backgroundColour);
        settings.putInt(FADE, fade);
        settings.putBoolean(MAXI_TIMES, maxiTimes);
        settings.putBoolean(TSANDCS, termsAccepted);
        // A null sound choice leaves the stored id unchanged, so the next read gets the earlier
        // choice or the piano default.
        if (chosenSound != null) {
            settings.putInt(SOUND_CHOICE, chosenSound.getId());
        }
        settings.apply();
    }
}
