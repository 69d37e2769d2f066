/*
 * Checks the terms dialog shown on a first start. Accepting closes it, turns analytics on and is
 * remembered, and declining finishes the activity. Its two links swap the dialog for a detail
 * panel that back undoes, and accepting in the privacy panel counts as accepting the terms.
 * Analytics is probed by whether a test event reaches the log.
 */
package uk.co.zenritec.inout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    /**
     * Idles first so that pending fragment transactions have run. Returns null when no fragment
     * holds the tag, as after acceptance.
     */
    private static AlertDialog termsDialog(Main main) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TERMS");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Maps the text each clickable span covers to that span. If two spans cover the same text,
     * only the last is kept.
     */
    private static Map<String, ClickableSpan> links(AlertDialog dialog) {
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.terms_message)).getText();
        Map<String, ClickableSpan> links = new HashMap<>();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            links.put(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString(), span);
        }
        return links;
    }

    private static boolean analyticsPasses(Main main) {
        // Clearing the log first means only the probe event can make this true.
        ShadowLog.clear();
        main.analyticsHelper.logEvent("probe", new Bundle());
        return !ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty();
    }

    @Test
    public void acceptHidesTheDialogTurnsAnalyticsOnAndIsRemembered() {
        ActivityController<Main> first = Robolectric.buildActivity(Main.class).setup();
        Main main = first.get();
        AlertDialog dialog = termsDialog(main);
        assertTrue(dialog.isShowing());
        // Before acceptance, the probe must not reach the log.
        assertFalse(analyticsPasses(main));
        // The prompt must be readable on the dialog's window.
        InsetDrawable window = (InsetDrawable) dialog.getWindow().getDecorView().getBackground();
        int background = ((GradientDrawable) window.getDrawable()).getColor().getDefaultColor();
        int prompt = ((TextView) dialog.findViewById(R.id.terms_message)).getCurrentTextColor();
        assertTrue(ColorUtils.calculateContrast(prompt, background) >= 3);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(analyticsPasses(main));
        first.pause().stop().destroy();

        Main next = Robolectric.buildActivity(Main.class).setup().get();
        // Acceptance was saved, so the next start shows no dialog and analytics is already on.
        assertNull(termsDialog(next));
        assertTrue(analyticsPasses(next));
    }

    @Test
    public void declineClosesTheActivity() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        termsDialog(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void linksOpenPanelsAndBackBringsTheDialogBack() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog dialog = termsDialog(main);
        Map<String, ClickableSpan> links = links(dialog);
        // There are exactly two links, keyed by their text "terms" and "privacy policy".
        assertEquals(2, links.size());

        View terms = main.findViewById(R.id.terms_detail);
        links.get("terms").onClick(dialog.findViewById(R.id.terms_message));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, terms.getVisibility());
        // Opening a panel removes the dialog fragment.
        assertNull(termsDialog(main));

        main.onBackPressed();
        assertEquals(View.GONE, terms.getVisibility());
        // Back hides the panel and shows the dialog again rather than finishing.
        assertTrue(termsDialog(main).isShowing());
        assertFalse(main.isFinishing());

        // The dialog is fetched again through its fragment rather than reusing the earlier
        // reference.
        dialog = termsDialog(main);
        links(dialog).get("privacy policy").onClick(dialog.findViewById(R.id.terms_message));
        shadowOf(Looper.getMainLooper()).idle();
        View privacy = main.findViewById(R.id.privacy_detail);
        assertEquals(View.VISIBLE, privacy.getVisibility());

        // The privacy panel's accept button hides the panel, turns analytics on and saves
        // termsAccepted, as the dialog's OK does.
        privacy.findViewById(R.id.privacy_accept).performClick();
        assertEquals(View.GONE, privacy.getVisibility());
        assertTrue(analyticsPasses(main));
        Settings saved = new Settings();
        saved.readSettings(main);
        assertTrue(saved.termsAccepted);
    }
}
