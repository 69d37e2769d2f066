/*
 * A grid of controls for a breathing-style cycle: four seek bars with value labels, one for each
 * Phase, plus checkboxes, a colour button and a sound chooser. All per-phase state sits in
 * parallel arrays indexed by the Phase ordinal. Each bar's progress is shifted by the phase's
 * minimum, so moving a bar shows min + progress in its label, stores that value and notifies that
 * phase's ValueListener. Callers normally configure each phase with setRangeAndInitialValue, and
 * sound picks are relayed to whichever listener setSoundChoiceListener set last.
 */
package uk.co.zenritec.inout.userinterface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import uk.co.zenritec.inout.R;

public class Controls extends GridLayout {

    private static final String TAG = "Controls";
    /**
     * Read only when a sound is picked, so it may be set or replaced at any time after
     * construction.
     */
    private SoundChoice.Listener soundChoiceListener;


    /**
     * The ordinals index every per-phase array, so each phase needs its seek bar and label looked
     * up in init.
     */
    public enum Phase {
        IN, IN_HOLD, OUT, OUT_HOLD
    }

    private int[] values;
    private ValueListener[] listeners;
    private SeekBar[] seekbars;
    private TextView[] valueViews;
    /**
     * The minimum of each phase's range, added to the bar's progress to give the value; it stays 0
     * until setRange is called.
     */
    private int[] offsets;

    private void init(Context context, AttributeSet attrs) {
        values = new int[Phase.values().length];
        listeners = new Controls.ValueListener[Phase.values().length];
        seekbars = new SeekBar[Phase.values().length];
        valueViews = new TextView[Phase.values().length];
        offsets = new int[Phase.values().length];

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaching to this grid puts the inflated children directly under it, so the findViewById
        // calls below can reach them.
        inflater.inflate(R.layout.controls, this, true);
        seekbars[Phase.IN.ordinal()] = findViewById(R.id.in_seekbar);
        seekbars[Phase.IN_HOLD.ordinal()] = findViewById(R.id.inhold_seekbar);
        seekbars[Phase.OUT.ordinal()] = findViewById(R.id.out_seekbar);
        seekbars[Phase.OUT_HOLD.ordinal()] = findViewById(R.id.outhold_seekbar);
        valueViews[Phase.IN.ordinal()] = findViewById(R.id.in_value);
        valueViews[Phase.IN_HOLD.ordinal()] = findViewById(R.id.inhold_value);
        valueViews[Phase.OUT.ordinal()] = findViewById(R.id.out_value);
        valueViews[Phase.OUT_HOLD.ordinal()] = findViewById(R.id.outhold_value);
        // Must run after every seek bar has been found, because it attaches a listener to each
        // one.
        link();
        SoundChoice soundChoice = findViewById(R.id.sound_choice);
        // A fixed relay is registered once so that the outside listener can be changed later
        // without touching the chooser.
        soundChoice.setListener(new SoundChoice.Listener() {
            @Override
            public void chosen(SoundChoice.ChosenSound sound) {
                if (soundChoiceListener != null) {
                    soundChoiceListener.chosen(sound);
                }
            }
        });
    }

    public Controls(Context context) {
        super(context);
        init(context, null);
    }

    public Controls(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public Controls(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setupScreenOn(boolean initialValue, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox scrOn = findViewById(R.id.keep_awake);
        scrOn.setChecked(initialValue);
        scrOn.setOnCheckedChangeListener(listener);
    }

    public void setupSounds(final boolean initialValue, SoundChoice.ChosenSound chosenSound, final CompoundButton.OnCheckedChangeListener listener) {
        CheckBox sounds = findViewById(R.id.sounds);
        sounds.setChecked(initialValue);
        final SoundChoice soundChoice = findViewById(R.id.sound_choice);
        soundChoice.setEnabled(initialValue);
        soundChoice.setChosenSound(chosenSound);
        // The wrapper keeps the sound chooser's enabled state in step with the checkbox before
        // forwarding; the given listener is called without a null check, so callers must pass one.
        sounds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                soundChoice.setEnabled(isChecked);
                listener.onCheckedChanged(buttonView, isChecked);
            }
        });
    }

    public void setupCounter(boolean initialValue, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox checkBox = findViewById(R.id.counter);
        checkBox.setChecked(initialValue);
        checkBox.setOnCheckedChangeListener(listener);
    }

    public void setupExtendedTimes(boolean initialValue, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox checkBox = findViewById(R.id.extended);
        checkBox.setChecked(initialValue);
        checkBox.setOnCheckedChangeListener(listener);
    }

    public void setupColourListener (OnClickListener onClickListener) {
        findViewById(R.id.colour).setOnClickListener(onClickListener);
    }


    public void setPhaseTimeListener (Phase phase, ValueListener listener) {
            // Replaces any earlier listener for the phase; null stops notifications.
            listeners[phase.ordinal()] = listener;
    }

    /**
     * Returns the last value shown, offset already applied; it is 0 for a phase that has never
     * been shown.
     */
    public int getValue (Phase phase) {
        return values[phase.ordinal()];
    }

    /**
     * A SeekBar runs from 0 to its max, so the range is shifted: min 2 and max 10 give a bar max
     * of 8 and an offset of 2. This must come before setValue, which subtracts the offset.
     */
    public void setRange(Phase phase, int min, int max) {
        seekbars[phase.ordinal()].setMax(max - min);
        offsets[phase.ordinal()] = min;
    }

    public void setValue(Phase phase, int value) {
        SeekBar seekBar = seekbars[phase.ordinal()];
        int progress = seekBar.getProgress();
        // With an offset of 2, a value of 5 becomes progress 3; the bar clamps values outside its
        // range to 0..max.
        seekBar.setProgress(value - offsets[phase.ordinal()]);
        if (seekBar.getProgress() == progress) {
            // The bar reports only a change, so a value it already shows is shown and stored here.
            showValue(phase, progress);
        }
    }

    public void setRangeAndInitialValue(Phase phase, int min, int max, int value, ValueListener listener) {
        setRange(phase, min, max);
        // Setting the value updates the label and values, but before this phase's listener is
        // registered.
        setValue(phase, value);
        setPhaseTimeListener(phase, listener);
    }

    public interface ValueListener {
        void changed(int newValue);
    }

    private void link(){
        for (final Phase phase : Phase.values()) {
            // Each listener captures its own phase, and both user drags and setProgress calls
            // reach onProgressChanged.
            seekbars[phase.ordinal()].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    showValue(phase, progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
    }

    private void showValue(Phase phase, int progress) {
        progress += offsets[phase.ordinal()];
        // Pads single digits to two characters, so 5 shows as " 5" and the labels keep their
        // width.
        String value  = String.format("%2d", progress);
        valueViews[phase.ordinal()].setText(value);
        updateValue(progress, phase.ordinal());
    }

    /**
     * i is the phase ordinal; the listener receives the offset value, not the raw progress.
     */
    private void updateValue(int progress, int i) {
        values[i] = progress;
        ValueListener listener = listeners[i];
        if (listener != null) {
            listener.changed(progress);
        }
    }

    /**
     * Any touch that reaches the grid itself is consumed here, so it does not pass on to parent
     * views; child controls still get their touches first.
     */
    public boolean onTouchEvent (MotionEvent event){
        return true;
    }

    public void setSoundChoiceListener(SoundChoice.Listener soundChoiceListener) {
        this.soundChoiceListener = soundChoiceListener;
    }
}
