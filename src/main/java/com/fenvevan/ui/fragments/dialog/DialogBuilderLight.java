package com.fenvevan.ui.fragments.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.ContextThemeWrapper;

import com.fenvevan.R;

/**
 * Builds dialogs using the light theme so that buttons use the correct
 *  background drawable.
 */
public class DialogBuilderLight extends AlertDialog.Builder {

    /**
     * The light theme wrapper makes the buttons use the right background.
     */
    public DialogBuilderLight(Context context) {
        // We inflate a light themed context to make the buttons use the right
        // background
        super(new ContextThemeWrapper(context, R.style.AppTheme));
        initialise();
    }

    /**
     * The two-argument AlertDialog.Builder constructor exists only from Honeycomb, so callers must
     * check the version.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public DialogBuilderLight(Context context, int themeResId) {
        super(context, themeResId);
        initialise();
    }

    private void initialise() {
        // On Gingerbread MR1 and below the inverse background is forced, to get the light look.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            setInverseBackgroundForced(true);
        }
    }
}
