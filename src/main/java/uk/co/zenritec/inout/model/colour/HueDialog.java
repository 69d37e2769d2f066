/*
 * A dialog that hosts a HueChoice and a fade seek bar and previews changes through its Callback as
 * the user makes them. setCallback must come before show, because show reads the initial colour
 * and fade from the callback and locks the colour; onDismiss releases that lock. Each colour pick
 * is forwarded at once, while the fade is forwarded only when a drag on the bar ends. OK writes
 * the last colour into Settings, and Cancel sends the initial values back through the callback.
 */
package uk.co.zenritec.inout.model.colour;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import uk.co.zenritec.inout.R;
import uk.co.zenritec.inout.Settings;

public class HueDialog extends DialogFragment implements HueChoice.ChoiceCallback, SeekBar.OnSeekBarChangeListener {

    public final static String HUE_DIALOG = "HueDialog";
    /**
     * The most recent pick, which OK saves; it starts as the initial colour set in show.
     */
    private int colour;
    /**
     * The seek bar's latest progress, kept until the drag ends.
     */
    private int fade;
    private int initialFade;
    private int initialColour;
    private Callback callback;
    private Settings settings;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.colourview, null);
        HueChoice choice = view.findViewById(R.id.colour_choice);
        SeekBar fader = view.findViewById(R.id.fader);
        fader.setOnSeekBarChangeListener(this);
        // The listener is attached first, so this call updates fade to initialFade; when
        // initialFade is 0 no change fires, but fade already holds 0.
        fader.setProgress(initialFade);
        choice.setCallback(this);
        choice.setInitialHue(initialColour);


        builder.setMessage(R.string.background_colour)
                .setPositiveButton(android.R.string.ok, done)
                .setNegativeButton(android.R.string.cancel, done)
                .setView(view);
        return builder.create();
    }

    private final DialogInterface.OnClickListener done = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (callback != null) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel restores the colour and fade that were current when the dialog
                        // opened, since live previews have already changed them.
                        callback.colour(initialColour);
                        callback.fade(initialFade);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK writes only the colour to settings; the fade has reached the caller
                        // only through callback.fade.
                        settings.backgroundColour = colour;
                        break;
                }
            }

        }
    };



    public void show(FragmentManager fragmentManager, Settings settings) {
        // initialColour and initialFade are read after super.show(), which is fine only because the
        // dialog's views are created later.
        super.show(fragmentManager, HUE_DIALOG);
        // Kept for the OK button, which writes the chosen colour into it.
        this.settings = settings;
        if (callback != null) {
            initialColour = callback.getInitialColour();
            colour = initialColour;
            initialFade = callback.getInitialFade();
            // The lock stays on while the dialog is open and is released in onDismiss.
            callback.lockColour(true);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void colour(int colour) {
        this.colour = colour;
        // Every pick is forwarded at once as a live preview; a dialog restored by the system has
        // no callback.
        if (callback != null) {
            callback.colour(colour);
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs however the dialog closes, including both buttons, so the lock is always cleared
        // while a callback is set.
        if (callback != null) {
            callback.lockColour(false);
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The value is only stored here; sending it to the callback waits for onStopTrackingTouch,
        // so a drag does not report every step.
        fade = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Noop.

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (callback != null) {
            callback.fade(fade);
        }
    }

    /**
     * Supplies the starting colour and fade, receives live previews and the restored values on
     * Cancel, and is told when the colour is locked or unlocked.
     */
    public interface Callback {
        void colour(int colour);
        int getInitialColour();
        void lockColour(boolean locked);
        int getInitialFade();
        void fade(int fade);
    }


}
