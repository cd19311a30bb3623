package com.fenvevan.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenvevan.ui.fragments.CarouselFragment;

/**
 * One page per layout id; each page is a CarouselFragment built from the id at that position.
 */
public class CarouselAdapter extends FragmentPagerAdapter {

	private Integer[] mLayoutIds = new Integer[0];

	@Override
	public int getCount() {
		return mLayoutIds.length;
	}

	public CarouselAdapter(FragmentManager fm) {
		super(fm);
	}

	
	@Override
	public Fragment getItem(int position) {
		return CarouselFragment.builder().setResId(mLayoutIds[position]).build();
	}

}
