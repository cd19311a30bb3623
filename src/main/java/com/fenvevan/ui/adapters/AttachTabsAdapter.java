package com.fenvevan.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.fenvevan.ui.fragments.dialog.EmoticonPickerDialog;
import com.fenvevan.ui.fragments.dialog.TabInfo;

import java.util.ArrayList;

/**
 * Pager adapter whose pages come from TabInfo creators registered through addTab.
 */
public class AttachTabsAdapter extends TabFragmentPagerAdapter {
	
    private EmoticonPickerDialog.OnEmoSelected mCallback;
    private ArrayList<TabInfo> mTabInfo = new ArrayList<TabInfo>();
    
	public AttachTabsAdapter(TabHost tabHost, ViewPager pager, FragmentManager fm) {
		super(tabHost, pager, fm);
	}
	
	public void setCallback(EmoticonPickerDialog.OnEmoSelected oes) {
		mCallback = oes;
	}

	@Override
	public Fragment getItem(int position) {
		// position follows the order of addTab calls, and each call builds the fragment through
		// the tab's creator.
		return mTabInfo.get(position).create();
	}

	/**
	 * Registers the tab host tab and its creator together so tab index and pager position stay
	 * aligned.
	 */
	public void addTab(String tag, TabInfo.TabFragmentCreator fc) {
		super.addTab(tag, tag);
		mTabInfo.add(new TabInfo(tag, fc));
	}
	
}
