/*
 * Checks a first start with no stored acceptance: the application is BreatheApplication, the wave
 * and controls are shown, and the terms dialog is open.
 */
package uk.co.zenritec.inout;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void firstStartShowsWaveControlsAndTerms() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(main.getApplication() instanceof BreatheApplication);
        assertTrue(main.findViewById(R.id.wave_view).isShown());
        assertTrue(main.findViewById(R.id.controls).isShown());
        // The terms dialog lives in the support fragment manager under the tag "TERMS", unlike the
        // hue dialog.
        DialogFragment terms = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TERMS");
        assertNotNull(terms);
        assertTrue(terms.getDialog().isShowing());
    }
}
