/*
 * A popup menu item listener whose click method returns false for every item, so each click is
 * reported as unhandled.
 */
package com.fenvevan.ui.listeners;

import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.fenvevan.ui.fragments.BaseFragment;

import org.mariotaku.popupmenu.PopupMenu;

public class PopupMenuOnItemClickListener implements PopupMenu.OnMenuItemClickListener {

    BaseFragment mFragment;
    ActionBarActivity mActivity;

    public PopupMenuOnItemClickListener(BaseFragment fragment) {
        mFragment = fragment;
    }

    public PopupMenuOnItemClickListener(BaseFragment chatListFragment, ActionBarActivity activity) {

    }

    @Override
    public boolean onMenuItemClick(android.view.MenuItem item) {
        // False for any item id, so no menu action runs here.
        return false;
    }
}
