package com.fenvevan.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Input method manipulation utilities.
 *
 */
public class InputMethodUtils {
    
    /**
     * Get the input method manager from the given view.
     *
     * @param view
     * @return input method manager or null if not available.
     */
    private static InputMethodManager getManager(View view) {
        // Yields null for a null view or when the lookup throws; the error is logged, not
        // rethrown.
        InputMethodManager imm = null;
        try {
            imm =view == null ? null : (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        } catch (Exception e) {
            LogUtils.e("Unable to get input manager", e);
        }
        return imm;
    }
    
    /**
     * Get input manager from running ativity.
     *
     * @param a
     * @return input method manager or null if not available.
     */
    private static InputMethodManager getManager(Activity a) {
        // Goes through the focused view, so this is null when nothing in the activity has focus.
        return a == null ? null : getManager(a.getCurrentFocus());
    }
    
    /**
     * Hide keyboard from given view, if possible.
     *
     * @param view
     */
    public static void hideKeyboard(View view) {
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen. A null view
        // gives no manager, so nothing happens.
        InputMethodManager imm = getManager(view);
        if(imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    
    /**
     * Show keyboard for given view, if possible.
     *
     * @param view
     */
    public static void showKeyboard(View view) {
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
        InputMethodManager imm = getManager(view);
        if(imm != null)
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }
    
    /**
     * Toggle keyboard for given view, if possible.
     *
     * @param view
     */
    public static void toggleKeyboard(View view) {
        // Uses the same flags as showKeyboard and hideKeyboard, so a toggled keyboard follows the
        // same show and hide rules.
        InputMethodManager imm = getManager(view);
        if(imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    /**
     * Hide keyboard from given activity, if possible.
     *
     * @param a
     */
    public static void hideKeyboard(Activity a) {
        // With no focused view, null is passed on and hideKeyboard does nothing.
        if (a != null) {
            hideKeyboard(a.getCurrentFocus());
        }
    }
    
    /**
     * Show keyboard from given activity, if possible.
     *
     * @param a
     */
    public static void showKeyboard(Activity a) {
        if (a != null)
            showKeyboard(a.getCurrentFocus());
    }

    /**
     * Determine if the keyboard is active for the given view.
     *
     * @param v
     * @return isActive
     */
    public static boolean isActive(View v) {
        // Reports false when no manager can be obtained.
        InputMethodManager imm = getManager(v);
        return imm != null ? imm.isActive(v) : false;
    }
}
