package com.fenvevan.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.fenvevan.R;

import java.util.ArrayList;

/**
 *
 *   Pager adapter that keeps a {@link TabHost} and a {@link ViewPager} in sync.
 *
 */
public abstract class TabFragmentPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener
{
	/**
	 * The host and the pager are kept in step by position: tab N always shows page N, because
	 * every addTab call appends to the TabHost and to mTabs together.
	 */
	protected TabHost mTabHost;
	protected ViewPager mPager;
	/** Tags of the added tabs, in order **/
	protected ArrayList<String> mTabs = new ArrayList<String>();
	protected Context mContext;

	/**
	 * Constructor for TabFragmentPagerAdapter.
	 *
	 * @param tabHost - the {@link TabHost} Widget in your layout.
	 * @param pager	- the {@link ViewPager}
	 * @param fragmentManager - the {@link FragmentManager} used with this {@link TabHost}
	 */
	public TabFragmentPagerAdapter(TabHost tabHost, ViewPager pager, FragmentManager fragmentManager)
	{
		super(fragmentManager);

		mTabHost = tabHost;
		mContext = tabHost.getContext();

		mPager = pager;
		// This adapter listens to both widgets. Each callback forwards the new position to the
		// other widget.
		mPager.setOnPageChangeListener(this);

		mTabHost.setOnTabChangedListener(this);
	}

	@Override
	public int getCount() { return mTabs.size(); }

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { /* no implementation needed */ }

	@Override
	public void onPageScrollStateChanged(int state) { /* no implementation needed */ }

	@Override
	public void onPageSelected(int position)
	{
		TabWidget widget = mTabHost.getTabWidget();
		int oldFocusability = widget.getDescendantFocusability();
		// Descendant focus is blocked while the pager drives the tab change, so setCurrentTab
		// cannot move focus into the tab indicators. The previous setting is restored right after.
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mTabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);
	}

	@Override
	public void onTabChanged(String tabId)
	{
		int position = mTabHost.getCurrentTab();
		// The index is used, not tabId. This relies on tab order and page order matching.
		mPager.setCurrentItem(position);
	}

	/**
	 * Adds a new tab with just an icon to the end of the list.
	 * Text can be supplied by using {@link #addTab(String tag, String text)} or {@link #addTab(String tag, String text, Drawable icon)}.
	 *
	 * @param tag - the tag used to reference the tab
	 * @param icon - the icon of this tab
	 * @return the tab's View
	 */
	public View addTab(String tag, Drawable icon)
	{
		return addTab(tag, null, icon);
	}

	/**
	 * Add tab just with text.
	 *
	 * @param tag - the tag used to reference the tab
	 * @param text - the text of this tab
	 * @return - the tab's View
	 */
	public View addTab(String tag, String text)
	{
		return addTab(tag, text, null);
	}

	/**
	 * Add tab with text and icon.
	 *
	 * @param tag - the tag used to reference the tab
	 * @param text - the text of this tab
	 * @param icon - the icon of this tab
	 * @return - the tab's View
	 */
	public View addTab(String tag, String text, Drawable icon)
	{
		View view = LayoutInflater.from(mContext).inflate(R.layout.mxit_tab_indicator_holo, mTabHost.getTabWidget(), false);
		ImageView iv = (ImageView) view.findViewById(android.R.id.icon);
		// With no icon, the icon view is removed from layout so a text-only tab reserves no space
		// for it.
		if(icon != null)
			iv.setImageDrawable(icon);
		else
			iv.setVisibility(View.GONE);

		if(text != null)
		{
			TextView tv = (TextView) view.findViewById(android.R.id.title);
			tv.setText(text);
		}
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(view).setContent(new DummyTabFactory(mContext)));
		mTabs.add(tag);

		// set the tab's padding
		int padding = mContext.getResources().getDimensionPixelSize(R.dimen.emo_picker_icon_padding);
		// The new indicator is the last child of the tab widget. For example, after adding the
		// third tab, mTabs.size() is 3 and the child index is 2.
		View tabView = mTabHost.getTabWidget().getChildAt(mTabs.size() -1);
		tabView.setPadding(padding, padding, padding, padding);

		// getCount() reads mTabs.size(), so the pager must be told that the count has grown.
		notifyDataSetChanged();
		return view;
	}
}
