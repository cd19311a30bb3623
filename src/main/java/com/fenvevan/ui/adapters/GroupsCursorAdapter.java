/*
 * A contacts cursor adapter used for groups, passing every argument straight to
 * ContactsCursorAdapter and adding no behaviour.
 */
package com.fenvevan.ui.adapters;

import android.app.Activity;

import com.fenvevan.ui.activities.callbacks.CoreControl;

public class GroupsCursorAdapter extends ContactsCursorAdapter {

    public GroupsCursorAdapter(Activity activity, CoreControl core, int viewMode) {
        super(activity, core, viewMode);
    }

}
