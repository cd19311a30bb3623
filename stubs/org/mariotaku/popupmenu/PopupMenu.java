/*
 * Stand-in for the android-popupmenu backport, which no registry serves. It hands on to the support
 * library's popup menu (getMenu, getMenuInflater, show and the click listener come from there).
 */
package org.mariotaku.popupmenu;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.support.v7.widget.PopupMenu {

    public interface OnMenuItemClickListener extends android.support.v7.widget.PopupMenu.OnMenuItemClickListener {
    }

    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }

    /** The support popup places itself above or below the anchor, where it fits. */
    public void show(boolean aboveAnchor) {
        show();
    }
}
