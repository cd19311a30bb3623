/*
 * Supplies emoticon category pages for a tab-synchronised pager: each position gets an
 * EmoCategoryFragment built from the inherited tab list entry, along with the stored selection
 * callback.
 */
package com.fenvevan.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.fenvevan.ui.fragments.EmoCategoryFragment;
import com.fenvevan.ui.fragments.dialog.EmoticonPickerDialog;

public class EmoTabsAdapter extends TabFragmentPagerAdapter {

    private EmoticonPickerDialog.OnEmoSelected mCallback;

    public EmoTabsAdapter(TabHost tabHost, ViewPager pager, FragmentManager fm) {
        super(tabHost, pager, fm);
    }

    public void setCallback(EmoticonPickerDialog.OnEmoSelected callback) {
        mCallback = callback;
    }

    @Override
    public Fragment getItem(int position) {
        // The callback is handed over at creation, so setCallback must run before pages are built;
        // later calls don't reach existing fragments.
        EmoCategoryFragment fragment = EmoCategoryFragment.newInstance(mTabs.get(position));
        fragment.setCallback(mCallback);
        return fragment;
    }
}
