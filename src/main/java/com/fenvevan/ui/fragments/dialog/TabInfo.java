package com.fenvevan.ui.fragments.dialog;

import android.support.v4.app.Fragment;

/**
 * Wrapper class for tab fragments. Holds fragment tag and a fragment creator.
 */
public class TabInfo {

	public String tag;
	public Fragment fragment;
    public TabFragmentCreator creator;

	public TabInfo(String tag, TabFragmentCreator creator) {
		this.tag = tag;
        this.creator = creator;
	}

    public Fragment create(){
        return creator.create();
    }

	public interface TabFragmentCreator {
		Fragment create();
	}
}
