/*
 * Shows an emoji picker dialog whose tab strip and swipeable pages are kept in step by
 * EmoTabsAdapter, plus a backspace button. The host supplies two listeners. The selection listener
 * is handed to the adapter when the view is built. The backspace listener is read on each click.
 * Which tab was showing is saved to preferences on pause and restored on resume, so the picker
 * reopens where the user left it.
 */
package com.fenvevan.ui.fragments.dialog;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabHost;

import com.fenvevan.R;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.markup.emoticon.Emoticon;
import com.fenvevan.ui.adapters.EmoTabsAdapter;

public class EmoticonPickerDialog extends ChatPickerDialog {

	/**
	 * Preference key under which the tag of the last visible tab is stored between openings.
	 */
	private static final String KEY_CURRENT_EMO_PICKER_TAB = "current_emo_picker_tab";

	private TabHost mTabHost;
	private ViewPager mViewPager;
	private int top = -1;
	private OnEmoSelected mOnEmoSelected;
	private OnBackspace mOnBackspace;

	public static EmoticonPickerDialog newInstance(int top) {
		return (EmoticonPickerDialog) ChatPickerDialog.initialise(new EmoticonPickerDialog(), top);
	}

	/**
	 * Must be called before onViewCreated. The adapter receives the field's value at that moment,
	 * so a later call changes only this field.
	 */
	public void setOnEmoSelected(OnEmoSelected listener) {
		mOnEmoSelected = listener;
	}

	public void setOnBackspaceListener(OnBackspace listener) {
		mOnBackspace = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View content = inflater.inflate(R.layout.emo_picker, null);

		ImageButton ibBackspace = (ImageButton) content.findViewById(R.id.backSpace);
		// The listener is looked up on every click, so setOnBackspaceListener can be called at any
		// time, and a null listener makes the button do nothing.
		ibBackspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnBackspace != null)
					mOnBackspace.onBackspaceKey();
			}
		});

		return content;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		// setup() must run before any tab is added or selected on a TabHost found in an inflated
		// layout.
		mTabHost.setup();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mTabHost.getTabWidget().setDividerDrawable(
					new ColorDrawable(getResources().getColor(R.color.mxitEmoPickerContentBackground)));
		}

		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);

		EmoTabsAdapter adapter = new EmoTabsAdapter(mTabHost, mViewPager, getChildFragmentManager());
		adapter.setCallback(mOnEmoSelected);

		final Resources res = getActivity().getResources();
		// Tags given here are the values that onPause stores and that setCurrentTabByTag matches.
		// Renaming one means a previously saved tag no longer selects a tab.
		adapter.addTab("recent", res.getDrawable(R.drawable.emo_recent));
		adapter.addTab("people", res.getDrawable(R.drawable.emo_mxit));
		adapter.addTab("nature", res.getDrawable(R.drawable.emo_flower));
		adapter.addTab("objects", res.getDrawable(R.drawable.emo_bell));
		adapter.addTab("places", res.getDrawable(R.drawable.emo_transport));
		adapter.addTab("symbols", res.getDrawable(R.drawable.emo_numbers));

		mViewPager.setAdapter(adapter);

		// default tab
		mTabHost.setCurrentTabByTag("people");
	}

	@Override
	public void onResume() {
		// onResume runs after onViewCreated, so a saved tab replaces the "people" default. A null
		// result on first use leaves the default in place.
		super.onResume();
		String currentTab = PreferencesFragment.getString(getActivity(), KEY_CURRENT_EMO_PICKER_TAB, null);
		if (currentTab != null) {
			mTabHost.setCurrentTabByTag(currentTab);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the visible tab's tag each time the dialog leaves the foreground, ready for the
		// next onResume.
		PreferencesFragment.putString(getActivity(), KEY_CURRENT_EMO_PICKER_TAB, mTabHost.getCurrentTabTag());
	}

	public interface OnEmoSelected {
		public void onEmoSelected(Emoticon emo, String tapImageUrl);
	}

	public interface OnBackspace {
		public void onBackspaceKey();
	}
}
