/*
 * Drives the hue dialog opened from the colour text. A touch on its colour strip previews the hue
 * on the text and the wave at once, Cancel puts back the earlier colour, and OK keeps the new one
 * for the next start. Also checks that a dialog restored after the activity is made again still
 * works, and that the fader sets the wave's fade live and keeps it.
 */
package uk.co.zenritec.inout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import uk.co.zenritec.inout.model.colour.HueDialog;
import uk.co.zenritec.inout.userinterface.WaveView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColourTest {

    /**
     * Idling the main looper lets the click's fragment transaction run. The dialog is looked up in
     * the framework fragment manager, not the support one.
     */
    private static AlertDialog openColourDialog(Main main) {
        main.findViewById(R.id.colour).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HueDialog fragment = (HueDialog) main.getFragmentManager().findFragmentByTag(HueDialog.HUE_DIALOG);
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Builds a one-pointer event whose down time and event time are equal, and recycles it after
     * dispatch because obtain takes it from a pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the hue in degrees, 0 to 360, from the HSV conversion.
     */
    private static float hue(int colour) {
        float[] hsv = new float[3];
        Color.colorToHSV(colour, hsv);
        return hsv[0];
    }

    @Test
    public void huePreviewsOkKeepsAndCancelRestores() {
        ActivityController<Main> first = ControlsTest.startAccepted();
        Main main = first.get();
        WaveView wave = main.findViewById(R.id.wave_view);
        TextView colourText = main.findViewById(R.id.colour);
        int teal = wave.getInitialColour();

        AlertDialog dialog = openColourDialog(main);
        View strip = dialog.findViewById(R.id.colour_choice);
        // A sixth of the way across gives about 60 degrees (yellow), and two thirds gives about
        // 240 (blue), consistent with hue running across the strip's width. The tolerance is 5
        // degrees.
        touch(strip, MotionEvent.ACTION_DOWN, strip.getWidth() / 6f, strip.getHeight() / 4f);
        int yellow = colourText.getCurrentTextColor();
        assertEquals(60, hue(yellow), 5);
        assertEquals(60, hue(wave.getInitialColour()), 5);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Cancel restores the text colour exactly and the wave's hue to within one degree.
        assertEquals(hue(teal), hue(wave.getInitialColour()), 1);
        assertEquals(teal, colourText.getCurrentTextColor());

        dialog = openColourDialog(main);
        strip = dialog.findViewById(R.id.colour_choice);
        touch(strip, MotionEvent.ACTION_DOWN, strip.getWidth() * 2 / 3f, strip.getHeight() / 4f);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Destroying this activity and starting a new one checks that the OK choice was saved, not
        // just held in memory.
        first.pause().stop().destroy();

        WaveView next = Robolectric.buildActivity(Main.class).setup().get().findViewById(R.id.wave_view);
        assertEquals(240, hue(next.getInitialColour()), 5);
    }

    @Test
    public void aDialogRestoredAfterRotationCanBeUsedAndClosed() {
        ActivityController<Main> controller = ControlsTest.startAccepted();
        openColourDialog(controller.get());
        // A rotation makes the activity again, and the system restores the open dialog.
        Main rotated = controller.recreate().get();
        // Lets the restored fragment show its dialog on the new activity before the dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((HueDialog) rotated.getFragmentManager()
                .findFragmentByTag(HueDialog.HUE_DIALOG)).getDialog();
        View strip = dialog.findViewById(R.id.colour_choice);
        touch(strip, MotionEvent.ACTION_DOWN, strip.getWidth() / 6f, strip.getHeight() / 4f);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fadeIsSetByTheFaderAndKept() {
        ActivityController<Main> first = ControlsTest.startAccepted();
        Main main = first.get();
        WaveView wave = main.findViewById(R.id.wave_view);
        int teal = wave.getInitialColour();
        assertEquals(70, wave.getInitialFade());

        AlertDialog dialog = openColourDialog(main);
        SeekBar fader = dialog.findViewById(R.id.fader);
        assertEquals(100, fader.getMax());
        // The fader starts at the default fade of 70 out of 100.
        assertEquals(70, fader.getProgress());
        float y = fader.getHeight() / 2f;
        touch(fader, MotionEvent.ACTION_DOWN, fader.getWidth() / 2f, y);
        // Dragging from the middle to the left padding edge sets progress 0. The wave takes this
        // as its fade before OK is pressed.
        touch(fader, MotionEvent.ACTION_MOVE, fader.getPaddingLeft(), y);
        touch(fader, MotionEvent.ACTION_UP, fader.getPaddingLeft(), y);
        assertEquals(0, wave.getInitialFade());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        first.pause().stop().destroy();

        WaveView next = Robolectric.buildActivity(Main.class).setup().get().findViewById(R.id.wave_view);
        assertEquals(0, next.getInitialFade());
        // A fade of 0 keeps the teal hue rather than turning the colour black.
        assertNotEquals(Color.BLACK, next.getInitialColour());
        assertEquals(hue(teal), hue(next.getInitialColour()), 1);
    }
}
