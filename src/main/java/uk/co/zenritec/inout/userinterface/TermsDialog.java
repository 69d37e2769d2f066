/*
 * A dialog that cannot be cancelled and that asks the user to accept terms before continuing:
 * Accept calls termsAccepted on the hosting Main activity, and Decline finishes the activity. Once
 * the dialog is shown, the phrases "terms" and "privacy policy" in the prompt become tappable.
 * Tapping either one dismisses the dialog and asks Main to show that document, so the host
 * activity must be a Main.
 */
package uk.co.zenritec.inout.userinterface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import uk.co.zenritec.inout.Main;
import uk.co.zenritec.inout.R;

public class TermsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and touches outside the dialog cannot close it, so Accept or Decline must
        // be chosen.
        setCancelable(false);
        AlertDialog dialog = new AlertDialog.Builder(getActivity(),
                R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                .setTitle("Terms and Conditions")
                .setPositiveButton("Accept", (dialogInterface, i) -> ((Main)getActivity()).termsAccepted())
                .setNegativeButton("Decline", (dialogInterface, i) -> getActivity().finish())
                .setView(inflatePanel()).create();

        // The dialog's content view is created when the dialog is shown, so the prompt is looked
        // up and styled in this listener.
        dialog.setOnShowListener(dialogInterface -> {
            View detailView = dialog.findViewById(android.R.id.content);

            String termsString = getString(R.string.terms_dialog_prompt);
            SpannableString spannableString = new SpannableString(termsString);
            setSpan(spannableString,
                    termsString,
                    new ClickableTermsSpan("terms", this::showTerms),
                    new ClickableTermsSpan("privacy policy", this::showPrivacy));

            TextView prompt = detailView.findViewById(R.id.terms_message);
            prompt.setText(spannableString);
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
            prompt.setMovementMethod(LinkMovementMethod.getInstance());
        });

        return dialog;
    }

    /**
     * Each phrase is located with indexOf, so only its first occurrence becomes a link. The phrase
     * must appear in the string, because a missing phrase gives -1 and setSpan throws; for "read
     * the terms", "terms" covers offsets 9 to 14.
     */
    private void setSpan(SpannableString spannableString, String termsString, ClickableTermsSpan... spans) {
        for (ClickableTermsSpan span : spans) {
            String term = span.getText();
            spannableString.setSpan(span,
                    termsString.indexOf(term),
                    termsString.indexOf(term) + term.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void showPrivacy() {
        ((Main) getActivity()).showPrivacy();
    }

    private void showTerms() {
        ((Main)getActivity()).showTerms();
    }


    private View inflatePanel() {
        LayoutInflater li = getActivity().getLayoutInflater();
        return  li.inflate(R.layout.dialog_terms, null);
    }

    private class ClickableTermsSpan extends ClickableSpan {

        private String text;
        private Runnable runnable;

        public ClickableTermsSpan(String text, Runnable runnable) {
            this.text = text;
            this.runnable = runnable;
        }

        @Override
        public void onClick(@NonNull View view) {
            // The dialog is dismissed first, and then the action passed to the span runs.
            dismiss();
            runnable.run();
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            // The link keeps the colour set by the base class but is drawn without an underline.
            ds.setUnderlineText(false);
        }

        public String getText() {
            return text;
        }
    }
}
