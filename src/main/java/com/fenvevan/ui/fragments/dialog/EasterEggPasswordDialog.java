/*
 * Shows a single text field and, on OK, makes a target view visible when the text equals a fixed
 * constant, or hides it otherwise. The target view comes from the Builder, which refuses to build
 * without one, and is kept only in a field. The keyboard is hidden on cancel, on dismiss and on
 * submit.
 */
package com.fenvevan.ui.fragments.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.fenvevan.R;
import com.fenvevan.util.InputMethodUtils;

/**
 * This is meant to be an Easter Egg.
 */

public class EasterEggPasswordDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String EGG_PASSWORD = "iminimin";
    /**
     * Created anew in each onCreateDialog call.
     */
    EditText mPassword;
    /**
     * Set only through the Builder and never stored in the arguments, so onClick does nothing
     * when it was not set on this instance, as after recreation.
     */
    View mInvisibleView;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Lets the Builder hand the target view to the new instance.
     */
    public void setInvisibleView(View v) { mInvisibleView = v; }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mPassword = new EditText(getActivity());
        // Padding of 10 pixels on each side.
        mPassword.setPadding(10, 10, 10, 10);
        Dialog dialog = new DialogBuilderLight(getActivity())
                .setTitle("Password")
                .setPositiveButton(R.string.ok_button, this)
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InputMethodUtils.hideKeyboard(mPassword);
                    }
                })
                .setView(mPassword)
                .create();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Try hiding keyboard
        InputMethodUtils.hideKeyboard(mPassword);

        super.onDismiss(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Hide keyboard before submitting
        InputMethodUtils.hideKeyboard(mPassword);

        String password = String.valueOf(mPassword.getText());

        // The comparison is exact and case-sensitive; any other text, including empty, hides the
        // view.
        if (which == DialogInterface.BUTTON_POSITIVE && mInvisibleView != null) {
            if (password.equals(EGG_PASSWORD)) {
                mInvisibleView.setVisibility(View.VISIBLE);
            }
            else {
                mInvisibleView.setVisibility(View.GONE);
            }
        }
    }

    // Builder
    public static class Builder {
        /**
         * Nothing is added to this bundle, so the dialog's arguments are always empty.
         */
        Bundle args = new Bundle();
        View mInvisibleView;

        public Builder setInvisibleView(View v) {
            mInvisibleView = v;
            return this;
        }

        public EasterEggPasswordDialog build() {

            // Building without a target view is rejected at once rather than failing later in
            // onClick.
            if (mInvisibleView == null) {
                throw new IllegalStateException("Invisible View has to be set");
            }

            EasterEggPasswordDialog eed = new EasterEggPasswordDialog();
            eed.setInvisibleView(mInvisibleView);
            eed.setArguments(args);
            return eed;
        }
    }

}
