/*
 * Base dialog that floats at the bottom of the screen below a given top offset, and routes
 * activity results to its child fragments. initialise stores the offset in the arguments, onCreate
 * reads it and applies a frameless theme, and onCreateView sizes the window to the display height
 * minus the offset and makes it non-focusable. onCreateView returns null, so subclasses call it
 * and then inflate their own view. Child fragments register a request code against their hashCode,
 * and onActivityResult forwards a matching result to that child or falls back to the default
 * handling.
 */
package com.fenvevan.ui.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.fenvevan.R;
import com.fenvevan.ui.fragments.HandleChildFragmentOnActivityResult;
import com.fenvevan.util.DisplayUtils;

import java.util.List;

/**
 *
 * ChatPickerDialog is the base dialog that gets floated at the bottom
 * of the screen, below the given top offset
 *
 */
public class ChatPickerDialog extends DialogFragment implements HandleChildFragmentOnActivityResult {

    public static final String TAG = "chat_picker";

    public static final String TOP_KEY = "top";

    /**
     * Stays -1 without arguments, which makes the window one pixel taller than the display.
     */
    private int top = -1;

    /**
     * Maps request code to the registering child fragment's hashCode.
     */
    private final SparseIntArray mRequestCodes = new SparseIntArray();

    public static ChatPickerDialog newInstance(int top) {
        return initialise(new ChatPickerDialog(), top);
    }

    /**
     * Replaces any existing arguments, so subclasses must add their own keys afterwards.
     */
    protected static ChatPickerDialog initialise(ChatPickerDialog fragment, int top) {
        // Add Top bundle
        Bundle args = new Bundle();
        args.putInt(TOP_KEY, top);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run in onCreate, before the dialog is built, for the style to take effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Mxit_EmoPicker);

        // Extract parameters
        Bundle arguments = getArguments();
        if (arguments != null) {
            top = arguments.getInt(TOP_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();

        // Get the display
        int displayheight = DisplayUtils.getHeight(context);

        // Change the dialog size
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        // Example: a display 1920 pixels high with top 600 gives a window 1320 pixels high,
        // anchored to the bottom.
        params.height = (int) (displayheight - top);

        // Stop dialog from stealing keyboard focus
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        // No view of its own; subclasses supply one after calling this.
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!checkChildFragmentsForResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void registerChildFragmentRequestCode(int requestCode, int childFragmentHashCode_) {
        // A second registration with the same code overwrites the first.
        mRequestCodes.put(requestCode, childFragmentHashCode_);
    }

    @Override
    public boolean checkChildFragmentsForResult(int requestCode, int resultCode, Intent data) {

        boolean code_found = false;

        // SparseIntArray.get returns 0 for a missing key, so 0 means no registration and a child
        // whose hashCode is 0 could not be matched.
        final int childFragmentHascode = mRequestCodes.get(requestCode);
        if (0 != childFragmentHascode) {
            // Removed before the search, so each registration is used at most once even when no
            // child matches.
            mRequestCodes.delete(requestCode);
            final List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (null != fragments) {
                for (final Fragment f : fragments) {
                    // Matching is by hashCode; the first child fragment with an equal value
                    // receives the result.
                    if (f.hashCode() == childFragmentHascode) {
                        f.onActivityResult(requestCode, resultCode, data);
                        code_found = true;
                        break;
                    }
                }
            }
        }

        return code_found;
    }
}
