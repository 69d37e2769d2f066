/*
 * Runs a breathing-guide screen in which a wave view animates timed in, hold, out and hold phases.
 * Preferences are loaded into a Settings object in onCreate, edited through the sliding controls
 * panel, the colour dialog and back-button handling, and saved when the controls move out, when
 * terms are accepted and in onStop. The injected Timer reports each tick to one forwarding
 * listener, which passes it to every entry in tickListeners, so the sound player can be attached
 * or detached while running. A Handler on the main thread schedules the elapsed-time refresh and
 * the two-stage hiding and showing of the system bars. Terms must be accepted before analytics is
 * enabled.
 */
package uk.co.zenritec.inout;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import uk.co.zenritec.inout.model.SoundPlayer;
import uk.co.zenritec.inout.model.Timer;
import uk.co.zenritec.inout.model.colour.HueDialog;
import uk.co.zenritec.inout.userinterface.Controls;
import uk.co.zenritec.inout.userinterface.SoundChoice;
import uk.co.zenritec.inout.userinterface.TermsDialog;
import uk.co.zenritec.inout.userinterface.WaveView;

/**
 * Implements HueDialog.Callback so the colour dialog opened from the controls can read and change
 * the wave's colour and fade through this activity.
 */
public class Main extends Hilt_Main implements HueDialog.Callback {
    static final String ON_SCREEN_COUNT_ON = "onScreenCountOn";
    /**
     * The elapsed-time text is refreshed five times a second, so the shown seconds lag the true
     * value by at most about 200 ms.
     */
    public static final int TIME_UPDATE_INTERVAL = 200; //milliseconds
    static final String KEEP_AWAKE = "keepAwake";
    static final String SOUND_ON = "soundOn";
    private static final String TAG = "Main";

    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * The no-argument Handler binds to the thread that builds the activity, which is the main
     * thread, so every posted runnable may touch views.
     */
    private final Handler handler = new Handler();

    private View contentView;
    private Settings settings;

    private WaveView mWaveView;

    private TextView timeView;

    /**
     * Second stage of showing the system UI: it brings back the action bar UI_ANIMATION_DELAY
     * after the bar flags are cleared.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    /**
     * Tracks whether the action bar and system bars are meant to be visible, so that
     * toggleSystemUi and hideSystemUi know which way to go.
     */
    private boolean mSystemUiVisible;
    /**
     * True while the controls panel sits at translation 0 with the overlay shown, and false while
     * it is shifted down by its own height; it starts true.
     */
    private boolean controlsIn = true;
    private ImageView cogView;
    private Controls controls;
    private ImageView playPauseView;
    private View waveOverlay;
    /**
     * Second stage of hiding: immersive-sticky flags remove the status and navigation bars after
     * the action bar has gone, and the layout flags keep the content from resizing.
     */
    private final Runnable mHidePart2Runnable = () -> {
        contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    };
    /**
     * Kept as one instance so that delayedHide can cancel a pending hide before posting a new one.
     */
    private final Runnable mHideRunnable = () -> hideSystemUi();

    /**
     * Receives every Timer tick through the forwarding listener set in onCreate, and setSoundsOn
     * adds or removes soundsListener here.
     */
    private final List<Timer.TickListener> tickListeners = new ArrayList<>();

    @Inject Timer timer;
    @Inject SoundPlayer soundPlayer;
    /**
     * The lambda reads soundPlayer through this on each tick, so it is fine to build it before
     * injection has filled the field.
     */
    private final Timer.TickListener soundsListener = count -> soundPlayer.playOnTick(count.phase);

    /**
     * Set in onStart and passed to analytics in onStop, so it marks the start of the visible
     * session.
     */
    private long startTime;

    private View termsPanel;
    private View privacyPanel;
    /**
     * Checked first in onBackPressed, so Back closes an open terms or privacy panel before doing
     * anything else.
     */
    private boolean termsShowing;
    private boolean privacyShowing;
    @Inject AnalyticsHelper analyticsHelper;

    /**
     * Passes this activity as the callback and hands over the shared settings object.
     */
    public void launchColourDialog() {
        HueDialog hueDialog = new HueDialog();
        hueDialog.setCallback(this);
        hueDialog.show(getFragmentManager(), settings);
    }

    /**
     * Back works in priority order: close the terms panel, then the privacy panel, then move the
     * controls out if they are in, and only otherwise stop playback and leave. After a panel
     * closes, the acceptance check runs again, which reopens the terms dialog if terms are still
     * not accepted.
     */
    @Override
    public void onBackPressed() {
        if (termsShowing) {
            termsPanel.setVisibility(View.GONE);
            termsShowing = false;
            showAcceptanceDialogIfRequired();
        } else if (privacyShowing) {
            privacyPanel.setVisibility(View.GONE);
            privacyShowing = false;
            showAcceptanceDialogIfRequired();
        } else if (controlsIn) {
            controlsInOut();
        } else {
            playing = false;
            mWaveView.pausePlaying();
            super.onBackPressed();
        }
    }

    @Override
    public int getInitialColour() {
        return mWaveView.getInitialColour();
    }

    @Override
    public void colour(int colour) {
        // The wave and the colour control's text take the new colour together, so the panel
        // matches the chosen hue.
        mWaveView.colour(colour);
        setControlsColour(colour);
    }

    @Override
    public void lockColour(boolean lock) {
        mWaveView.lockColour(lock);
    }

    @Override
    public int getInitialFade() {
        return mWaveView.getInitialFade();
    }

    @Override
    public void fade(int extent) {
        mWaveView.fade(extent);
        // Stored in settings so that the next save keeps the fade level.
        settings.fade = extent;
    }

    /**
     * Also reached from showAcceptanceDialogIfRequired on every creation once terms are accepted,
     * so analytics is enabled on each launch and the system UI hides after one second.
     */
    public void termsAccepted() {
        analyticsHelper.setEnabled(true);

        termsPanel.setVisibility(View.GONE);
        privacyPanel.setVisibility(View.GONE);
        termsShowing = false;
        privacyShowing = false;
        settings.termsAccepted = true;
        settings.saveSettings(this);
        delayedHide(1000);
    }

    public void showTerms() {
        termsPanel.setVisibility(View.VISIBLE);
        termsShowing = true;
    }

    public void showPrivacy() {
        privacyPanel.setVisibility(View.VISIBLE);
        privacyShowing = true;
    }

    /**
     * Elapsed seconds are the wave's global time minus the application's start time, divided by
     * 1000, minus any reset offset. For example, a difference of 125,400 gives 125, and with
     * timerAdjustment at 60 the result is 65.
     */
    private long getSeconds() {
        final BreatheApplication app = (BreatheApplication) getApplication();

        return (mWaveView.getGlobalTime() - app.getStartTime()) / 1000L - timerAdjustment;
    }

    /**
     * Captured once when the activity is built and given to the timer on every onResume, so the
     * phase timing keeps the same origin across pauses.
     */
    private long timerStartTime = System.currentTimeMillis();
    private long timerAdjustment = 0;
    /**
     * Reposts itself every TIME_UPDATE_INTERVAL until pauseTime removes it, so it runs only while
     * playing.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
                timeView.setText(getTimeString(getSeconds()));
                handler.postDelayed(this, TIME_UPDATE_INTERVAL);
            }
    };
    private boolean playing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings must be read before the views are set up, because the background, fade,
        // controls and acceptance check all use them.
        settings = new Settings();
        settings.readSettings(this);

        setContentView(R.layout.main);

        contentView = findViewById(R.id.content_view);
        mSystemUiVisible = true;
        mWaveView = findViewById(R.id.wave_view);
        mWaveView.setBackgroundColour(settings.backgroundColour);
        // The first tap on the wave while the controls are in moves them out; after that, taps
        // show or hide the system UI.
        mWaveView.setOnClickListener(view -> {
            if (controlsIn) {
                controlsOut();
            } else {
                toggleSystemUi();
            }
        });
        mWaveView.setFade(settings.fade);

        timeView = findViewById(R.id.timer);

        controls = findViewById(R.id.controls);
        waveOverlay = findViewById(R.id.wave_overlay);

        setupControls();

        cogView = findViewById(R.id.settings_image);
        if (cogView != null) {
            cogView.setOnClickListener(view -> controlsInOut());
        }

        if (timeView != null) {
            // Tapping the timer adds the current reading to the offset, so the display restarts
            // from 0:00.
            timeView.setOnClickListener(view -> timerAdjustment += getSeconds());
        }


        playPauseView = findViewById(R.id.playpause);
        if (playPauseView != null) {
            playPauseView.setOnClickListener(view -> togglePlaying());
        }

        // A single forwarding listener is installed, and tickListeners decides who hears each
        // tick.
        timer.setListener(count -> {
            for (Timer.TickListener listener : tickListeners) {
                listener.tick(count);
            }
        });

        termsPanel = findViewById(R.id.terms_detail);
        privacyPanel = findViewById(R.id.privacy_detail);

        // Both accept buttons lead to the same acceptance routine, so accepting from either panel
        // closes both.
        termsPanel.findViewById(R.id.terms_accept).setOnClickListener(button -> termsAccepted());
        privacyPanel.findViewById(R.id.privacy_accept).setOnClickListener(button -> termsAccepted());

        // Runs last because termsAccepted touches the panels and settings, which are set up above.
        showAcceptanceDialogIfRequired();
    }

    /**
     * Opens the terms dialog while terms are unaccepted; otherwise it replays the acceptance
     * steps.
     */
    private void showAcceptanceDialogIfRequired() {
        if (!settings.termsAccepted) {
            final TermsDialog view = new TermsDialog();
            view.show(getSupportFragmentManager(), "TERMS");
        } else {
            termsAccepted();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause() called");

        super.onPause();
        // Bringing the controls back in also pauses playback and the elapsed-time refresh.
        controlsIn();
        mWaveView.onPause();
        soundPlayer.stop();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Phase durations are pushed to the timer on each resume, so changes made on the sliders
        // take effect the next time the activity resumes.
        timer.setIn(settings.inMillis);
        timer.setInHold(settings.inHoldMillis);
        timer.setOut(settings.outMillis);
        timer.setOutHold(settings.outHoldMillis);
        timer.setStartTime(timerStartTime);

        mWaveView.onResume();
    }

    private void pauseTime() {
        handler.removeCallbacks(timerRunnable);
    }
    /**
     * Writes the current time at once and then starts the periodic refresh; it does nothing when
     * the layout has no timer view.
     */
    private void resumeTime() {
        if (timeView != null) {
            timeView.setText(getTimeString(getSeconds()));
            handler.postDelayed(timerRunnable, TIME_UPDATE_INTERVAL);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        // Saves before logging, so the settings reported with the session are the ones on disk.
        settings.saveSettings(this);

        analyticsHelper.logStop(settings, startTime);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each switch gets a listener that updates settings and applies the change, and its current
     * value is then applied once so the screen matches what was loaded.
     */
    private void setupControls() {
        controls.setupScreenOn(settings.keepAwake, (button, isChecked) -> {
            settings.keepAwake = isChecked;
            keepAwake(settings.keepAwake);
        });
        keepAwake(settings.keepAwake);

        controls.setupExtendedTimes(settings.maxiTimes, (button, isChecked) -> {
            settings.maxiTimes = isChecked;
            // The extended-times switch raises the slider maximum from 12 to 60 seconds.
            setupSeekBars(settings.maxiTimes ? 60 : 12);

        });
        setupSeekBars(settings.maxiTimes ? 60 : 12);


        controls.setupCounter(settings.onScreenCountOn, (button, isChecked) -> {
            settings.onScreenCountOn = isChecked;
            setOnScreenCount(settings.onScreenCountOn);
        });
        setOnScreenCount(settings.onScreenCountOn);

        controls.setupColourListener(view -> launchColourDialog());

        controls.setupSounds(settings.soundOn, settings.chosenSound, (button, isChecked) -> {
            settings.soundOn = isChecked;
            setSoundsOn(settings.soundOn);
            if (!settings.soundOn) {
                // Turning sound off also silences any sound already playing, not just future
                // ticks.
                soundPlayer.stop();
            }
        });
        setSoundsOn(settings.soundOn);

        controls.setSoundChoiceListener(chosenSound -> {
            settings.chosenSound = chosenSound;
            setChosenSound(chosenSound);
        });

        if (settings.soundOn) {
            setSoundFromSettings();
        }
    }

    private void setChosenSound(SoundChoice.ChosenSound chosenSound) {
        soundPlayer.load(this, chosenSound);
    }

    /**
     * Removing before adding keeps at most one copy of soundsListener, so enabling sound twice
     * never plays each tick twice.
     */
    private void setSoundsOn(boolean soundsOn) {
        if (soundsListener != null) {
            tickListeners.remove(soundsListener);
        }
        if (soundsOn) {
            setSoundFromSettings();
            tickListeners.add(soundsListener);
        }
    }

    private void setSoundFromSettings() {
        setChosenSound(settings.chosenSound);
    }

    private void setOnScreenCount(boolean onScreenCountOn) {
        mWaveView.setOnScreenCountOn(onScreenCountOn);
    }

    private void controlsOut() {
        if (controlsIn) {
            controlsInOut();
        }
    }

    private void controlsIn() {
        if (!this.controlsIn) {
            controlsInOut();
        }
    }

    /**
     * The cog image is chosen from the state before the flip, and then the state is toggled. For
     * example, with a 600 px panel, moving out translates it to 600 and fades the overlay away,
     * while moving back returns it to 0. Moving in pauses playback; moving out saves settings and
     * reloads the chosen sound.
     */
    private void controlsInOut() {
        setControlsColour(mWaveView.getInitialColour());
        cogView.setImageResource(controlsIn ? R.drawable.animatedcog : R.drawable.rotated_animatedcog);
        controlsIn = !controlsIn;

        final int height = controls.getHeight();
        animateControls(controlsIn ? 0 : height);


        Drawable drawable = cogView.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
        if (controlsIn) {
            pausePlaying();
        } else {
            settings.saveSettings(this);
            if (settings.soundOn) {
                setSoundFromSettings();
            }
        }
    }

    private void animateControls(float distance) {
        controls.animate().translationY(distance).start();

        // The overlay fades out when the panel moves away and back when it returns, over
        // UI_ANIMATION_DELAY, while the panel uses the animator's default duration.
        waveOverlay.animate().setDuration(UI_ANIMATION_DELAY).setInterpolator(new AccelerateDecelerateInterpolator()).alpha(distance > 0 ? 0 : 255);
    }

    private void togglePlaying() {
        if (playing) {
            pausePlaying();
        } else {
            startPlaying();
        }
    }

    /**
     * The selected state of the play button shows the paused or playing icon; sound, timer text
     * and wave all stop together.
     */
    private void pausePlaying() {
        playing = false;
        playPauseView.setSelected(false);
        soundPlayer.stop();
        pauseTime();
        mWaveView.pausePlaying();
    }

    private void startPlaying() {
        playing = true;
        playPauseView.setSelected(true);
        resumeTime();
        mWaveView.play();
    }

    private void toggleSystemUi() {
        if (mSystemUiVisible) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    /**
     * Hides in two stages: the action bar goes now and the system bars after UI_ANIMATION_DELAY.
     * It has no effect if the UI is already hidden.
     */
    private void hideSystemUi() {
        if (mSystemUiVisible) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            mSystemUiVisible = false;

            // Schedule a runnable to remove the status and navigation bar after a delay
            handler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
        }
    }

    private void showSystemUi() {
        // Only the layout flags stay set, so the bars return without the content changing size.
        contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        mSystemUiVisible = true;


        // Cancels a pending second-stage hide so it cannot hide the bars just shown. The UI then
        // hides again after five seconds.
        handler.removeCallbacks(mHidePart2Runnable);
        handler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
        delayedHide(5000);

    }

     /**
      * Cancelling first means only the most recent request decides when the UI hides.
      */
     private void delayedHide(int delayMillis) {
        handler.removeCallbacks(mHideRunnable);
        handler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * The in and out phases range from 1 to maxSeconds and the holds from 0, so a breathing phase
     * can never be zero. Stored milliseconds are rounded to whole seconds for the slider, so 7000
     * shows 7 and 4500 shows 5. A moved slider writes whole seconds times 1000 back to both the
     * wave and settings.
     */
    private void setupSeekBars(final int maxSeconds) {
        controls.setRangeAndInitialValue(Controls.Phase.IN, 1, maxSeconds, Math.round((float) settings.inMillis / 1000), (value) -> {
            mWaveView.setInDurationMillis(value * 1000);
            settings.inMillis = value * 1000;
        });

        controls.setRangeAndInitialValue(Controls.Phase.IN_HOLD, 0, maxSeconds, Math.round((float) settings.inHoldMillis / 1000), (value) -> {
            mWaveView.setInHoldDurationMillis(value * 1000);
            settings.inHoldMillis = value * 1000;
        });

        controls.setRangeAndInitialValue(Controls.Phase.OUT, 1, maxSeconds, Math.round((float) settings.outMillis / 1000), (value) -> {
            mWaveView.setExDurationMillis(value * 1000);
            settings.outMillis = value * 1000;
        });

        controls.setRangeAndInitialValue(Controls.Phase.OUT_HOLD, 0, maxSeconds, Math.round((float) settings.outHoldMillis / 1000), (value) -> {
            mWaveView.setExHoldDurationMillis(value * 1000);
            settings.outHoldMillis = value * 1000;
        });
    }

    private void keepAwake(boolean keepAwake) {
        if (keepAwake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Splits the seconds into hours, minutes and seconds, and shows hours only when there are any.
     * For example, 3725 gives "1:02:05" and 125 gives "2:05".
     */
    private String getTimeString(long seconds) {
        long hours = seconds / 3600;
        seconds -= hours * 3600;
        long minutes = seconds / 60;
        seconds -= minutes * 60;
        return (hours > 0) ? String.format("%d:%02d:%02d", hours, minutes, seconds) : String.format("%d:%02d", minutes, seconds);

    }

    private void setControlsColour(final int colour) {
        final TextView colourView = controls.findViewById(R.id.colour);
        colourView.setTextColor(colour);
    }
}
