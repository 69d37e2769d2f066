/*
 * Checks the controls panel on Main. The cog and the wave slide it off and on, and back first
 * hides it, then finishes the activity. The seek bars map to whole seconds, and the keep-awake box
 * drives the window flag. Every control's value is saved and read back on the next start.
 * startAccepted is shared with the other test classes so they begin past the terms dialog.
 */
package uk.co.zenritec.inout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import uk.co.zenritec.inout.userinterface.SoundChoice;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** Starts Main on a device where the terms were accepted in an earlier session. */
    static ActivityController<Main> startAccepted() {
        // Reading the stored settings first keeps any values saved earlier in the same test, so
        // only termsAccepted changes.
        Settings earlier = new Settings();
        earlier.readSettings(RuntimeEnvironment.getApplication());
        earlier.termsAccepted = true;
        earlier.saveSettings(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(Main.class).setup();
    }

    /**
     * Advances the main looper's clock so that slide animations and delayed hides finish.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the drawable resource the cog image was made from, which tells the two cog states
     * apart.
     */
    private static int cog(Main main) {
        ImageView cog = main.findViewById(R.id.settings_image);
        return shadowOf(cog.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cogAndWaveSlideTheControlsAndBackLeavesLast() {
        Main main = startAccepted().get();
        View controls = main.findViewById(R.id.controls);
        int in = cog(main);

        // The height is taken before the click. A translation equal to it means the panel has slid
        // fully down out of view.
        float height = controls.getHeight();
        main.findViewById(R.id.settings_image).performClick();
        idle(1000);
        assertEquals(height, controls.getTranslationY(), 0.5f);
        assertEquals(R.drawable.animatedcog, cog(main));

        main.findViewById(R.id.settings_image).performClick();
        idle(1000);
        assertEquals(0, controls.getTranslationY(), 0.5f);
        assertEquals(R.drawable.rotated_animatedcog, cog(main));
        // After a slide out and back, the cog shows the same drawable it started with.
        assertEquals(in, cog(main));

        // The wave slides the controls away, then shows and hides the bars.
        height = controls.getHeight();
        main.findViewById(R.id.wave_view).performClick();
        idle(1000);
        assertEquals(height, controls.getTranslationY(), 0.5f);
        assertFalse(main.getSupportActionBar().isShowing());
        main.findViewById(R.id.wave_view).performClick();
        idle(1000);
        assertTrue(main.getSupportActionBar().isShowing());
        // With no further taps, the bars hide again within five more seconds and the content view
        // goes fullscreen.
        idle(5000);
        assertFalse(main.getSupportActionBar().isShowing());
        assertTrue((main.findViewById(R.id.content_view).getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        main.findViewById(R.id.settings_image).performClick();
        idle(1000);
        height = controls.getHeight();
        // While the panel is showing, back only slides it away. A second back finishes the
        // activity.
        main.onBackPressed();
        idle(1000);
        assertEquals(height, controls.getTranslationY(), 0.5f);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void seekBarsSetWholeSecondsWithinTheirRanges() {
        Main main = startAccepted().get();
        SeekBar in = main.findViewById(R.id.in_seekbar);
        SeekBar outHold = main.findViewById(R.id.outhold_seekbar);
        TextView inValue = main.findViewById(R.id.in_value);

        // For the in bar, progress p means p + 1 seconds, so max 11 gives 1 to 12 s. For the
        // out-hold bar, progress is the seconds, so max 12 gives 0 to 12 s. Values show padded to
        // two characters, as " 4".
        assertEquals(11, in.getMax());
        assertEquals(12, outHold.getMax());
        assertEquals(" 4", inValue.getText().toString());

        in.setProgress(0);
        assertEquals(" 1", inValue.getText().toString());
        assertEquals(1000, main.timer.getIn());
        outHold.setProgress(3);
        assertEquals("3", ((TextView) main.findViewById(R.id.outhold_value)).getText().toString().trim());
        // With in now 1 s and out-hold 3 s, plus the default in-hold 7 s and out 8 s: 1000 + 7000
        // + 8000 + 3000 = 19000 ms.
        assertEquals(1000 + 7000 + 8000 + 3000, main.timer.getCycleTime());

        ((CheckBox) main.findViewById(R.id.extended)).performClick();
        // Extended raises the ranges to 1 to 60 s for in and 0 to 60 s for out-hold.
        assertEquals(59, in.getMax());
        assertEquals(60, outHold.getMax());
        in.setProgress(59);
        assertEquals("60", inValue.getText().toString());
        assertEquals(60000, main.timer.getIn());

        ((CheckBox) main.findViewById(R.id.extended)).performClick();
        // Turning extended off while in is 60 s clamps it to the top of the short range, 12 s.
        assertEquals(11, in.getMax());
        assertEquals("12", inValue.getText().toString());
        assertEquals(12000, main.timer.getIn());
    }

    @Test
    public void keepAwakeSetsAndClearsTheWindowFlag() {
        Main main = startAccepted().get();
        CheckBox keepAwake = main.findViewById(R.id.keep_awake);
        assertTrue(keepAwake.isChecked());
        // Keep-awake is on by default and sets the window flag from the first start.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        keepAwake.performClick();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        keepAwake.performClick();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void settingsSurviveARestart() {
        ActivityController<Main> first = startAccepted();
        Main main = first.get();
        ((SeekBar) main.findViewById(R.id.in_seekbar)).setProgress(0);
        ((SeekBar) main.findViewById(R.id.out_seekbar)).setProgress(5);
        ((SeekBar) main.findViewById(R.id.inhold_seekbar)).setProgress(2);
        ((CheckBox) main.findViewById(R.id.keep_awake)).performClick();
        ((CheckBox) main.findViewById(R.id.counter)).performClick();
        ((CheckBox) main.findViewById(R.id.sounds)).performClick();
        ((CheckBox) main.findViewById(R.id.extended)).performClick();
        ((RadioButton) main.findViewById(R.id.bells)).performClick();
        // Progress 0 for in gives 1 s, 5 for out gives 6 s, and 2 for in-hold gives 2 s. Every
        // checkbox was flipped from its default and bells chosen before the activity is destroyed.
        first.pause().stop().destroy();

        Main next = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(" 1", ((TextView) next.findViewById(R.id.in_value)).getText().toString());
        assertEquals(" 6", ((TextView) next.findViewById(R.id.out_value)).getText().toString());
        assertEquals(" 2", ((TextView) next.findViewById(R.id.inhold_value)).getText().toString());
        // 1 s in + 2 s in-hold + 6 s out + 0 s out-hold = 9000 ms.
        assertEquals(1000 + 2000 + 6000 + 0, next.timer.getCycleTime());
        assertFalse(((CheckBox) next.findViewById(R.id.keep_awake)).isChecked());
        assertTrue(((CheckBox) next.findViewById(R.id.counter)).isChecked());
        assertTrue(((CheckBox) next.findViewById(R.id.sounds)).isChecked());
        assertTrue(((CheckBox) next.findViewById(R.id.extended)).isChecked());
        // The restored extended setting also gives the in bar its long range.
        assertEquals(59, ((SeekBar) next.findViewById(R.id.in_seekbar)).getMax());
        assertEquals(SoundChoice.ChosenSound.BELLS, ((SoundChoice) next.findViewById(R.id.sound_choice)).getChosenSound());
        assertTrue(((RadioButton) next.findViewById(R.id.bells)).isChecked());
    }
}
