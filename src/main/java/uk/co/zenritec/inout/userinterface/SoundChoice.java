/*
 * A radio-button group for choosing one of the ChosenSound values, each tied to a button id in the
 * inflated layout. When a checked button is clicked, the matching sound is recorded and reported
 * to the Listener. setChosenSound checks a button from code without reporting, and setEnabled
 * enables or disables every button together.
 */
package uk.co.zenritec.inout.userinterface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import uk.co.zenritec.inout.R;

public class SoundChoice extends FrameLayout {



    public enum ChosenSound {
        PIANO(R.id.piano),
        AMBIENT(R.id.ambient),
        BELLS(R.id.bells),
        FLUTE(R.id.flute),
        WOOD(R.id.wood);

        private final int id;

        ChosenSound(int id) {
            this.id = id;
        }

        /**
         * A linear search over the values; an id that matches no sound falls back to PIANO.
         */
        public static ChosenSound fromId (int id) {
            for (ChosenSound value : values()) {
                if (value.id == id) {
                    return value;
                }
            }
            return PIANO;
        }

        public int getId() {
            return id;
        }
    }

    public interface Listener { void chosen (ChosenSound sound); }
    private ChosenSound chosenSound;
    private Listener listener;


    public SoundChoice(Context context) {
        super(context);
        init();
    }

    public SoundChoice(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChosenSound getChosenSound() {
        return chosenSound;
    }

    public void setChosenSound (ChosenSound sound) {
        // Null counts as PIANO, so chosenSound is never null after this call.
        if (sound == null) {
            sound = ChosenSound.PIANO;
        }
        this.chosenSound = sound;
        // setChecked does not fire the buttons' click listeners, so a selection made here is not
        // reported to the listener.
        RadioButton rb = findViewById(sound.getId());
        if (rb != null) {
            rb.setChecked(true);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (ChosenSound value : ChosenSound.values()) {
            // Every sound's button must exist in the layout, since the lookup result is used
            // without a null check.
            findViewById(value.getId()).setEnabled(enabled);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void init () {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.sound_choice, this, true);
        for (final ChosenSound value : ChosenSound.values()) {
            final RadioButton rb = findViewById(value.getId());
            // A click listener rather than a checked-change listener, so only user taps are
            // reported. The listener is called without a null check and must be set before the
            // first tap.
            rb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rb.isChecked()) {
                        chosenSound = ChosenSound.fromId(rb.getId());
                        listener.chosen(chosenSound);
                    }

                }
            });
        }
    }

}
