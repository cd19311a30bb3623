/*
 * Base class for top-level screens: on attach it hides the keyboard, sets the orientation and
 * requires the activity to implement CoreControl and WizardNavigationControl. Arguments drive the
 * rest. onCreateView shows wizard navigation only when its flag is set, and onResume copies the
 * title and subtitle into the support action bar. The tag argument names both the fragment and its
 * back-stack entry in add and show. The nested Builder collects these arguments, creates the
 * fragment through getFragment, and can place it directly into its context, which must be a
 * FragmentActivity.
 */
package com.fenvevan.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenvevan.R;
import com.fenvevan.api.MxitFragmentTransaction;
import com.fenvevan.comms.Transport;
import com.fenvevan.ui.ListViewControl;
import com.fenvevan.ui.activities.FindFriendsActivity;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.ui.activities.callbacks.WizardNavigationControl;
import com.fenvevan.util.InputMethodUtils;

public class BaseFragment extends Fragment  implements ListViewControl{
	public final  int CONTACTS_FRAGMENT = 1;
	public final  int APPS_FRAGMENT = 2;
	public final  int GROUPS_FRAGMENT = 3;
	public final  int CONNECTIONS_FRAGMENT = 4;
	public final  int PROFILES_FRAGMENT = 5;
	public final  int SEARCH_FRAGMENT = 6;
	public final  int ACCOUNT_ERROR_FRAGMENT = 7;
	public final int ADD_FRIENDS_FRAGMENT = 8;
	public final int FRIENDS_FRAGMENT = 9;
	
	/**
	 * This field is static, so every construction overwrites it with the canonical name of the
	 * most recently constructed subclass.
	 */
	public static String TAG = null;

	public static String EXTRA_FRAGMENT_TITLE = "extra_fragment_title";
	public static String EXTRA_FRAGMENT_SUBTITLE = "extra_fragment_subtitle";
	public static String EXTRA_FRAGMENT_SHOW_WIZARD_NAVIGATION = "extra_fragment_wizard_navigation";
	public static String EXTRA_FRAGMENT_TAG = "extra_fragment_tag";
	public static String EXTRA_FRAGMENT_HAS_ONATTACH_LISTENER = "extra_fragment_has_onattach_listener";

	protected FragmentActivity mActivity;
	protected CoreControl mCore;
	protected WizardNavigationControl mWizardNavigation;
	protected ActionMode mActionMode;
	
	public interface OnAttachListener{
		public void onAttachEvent();
	}

	public BaseFragment() {
		TAG = this.getClass().getCanonicalName();
	}

	protected void setRequestedOrientation() {
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// mActivity must be set before setRequestedOrientation, which reads it. A host that is not
		// a FragmentActivity fails on this cast.
		mActivity = (FragmentActivity)activity;
		InputMethodUtils.hideKeyboard(mActivity);
		setRequestedOrientation();
		try {
			mCore = (CoreControl)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CoreControl");
		}

		try {
			mWizardNavigation = (WizardNavigationControl)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement WizardNavigationControl");
		}

	}
	
	/**
	 * Returns -1, which is outside the 1 to 9 range of the type constants above.
	 */
	protected int getFragmentType() {
		return -1;
	}

	public Transport getTransport() {
		return mCore.getTransport();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		// Hidden first on every creation, so the bar shows only when this fragment's arguments set
		// the flag; missing arguments or a missing flag leave it hidden.
		mWizardNavigation.hideWizardNavigation();
		Bundle arguments = getArguments();
		if (arguments != null)
			if (arguments.getBoolean(EXTRA_FRAGMENT_SHOW_WIZARD_NAVIGATION, false))
				mWizardNavigation.showWizardNavigation();
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	protected void invalidateOptionsMenu(){
		if (mActivity != null)
			mActivity.supportInvalidateOptionsMenu();
	}
	
	@Override
	public void onResume() {
		// The title is applied only when its key is present, and an empty or null subtitle becomes
		// null so the bar clears it. Both require the host to be an ActionBarActivity.
		if(getArguments() != null) {
			if(getArguments().containsKey(EXTRA_FRAGMENT_TITLE) )
				((ActionBarActivity)mActivity).getSupportActionBar().setTitle(getArguments().getString(EXTRA_FRAGMENT_TITLE));

			if(getArguments().containsKey(EXTRA_FRAGMENT_SUBTITLE)) {
				String subTitle = getArguments().getString(EXTRA_FRAGMENT_SUBTITLE);
				ActionBar supportActionBar = ((ActionBarActivity)mActivity).getSupportActionBar();
				supportActionBar.setSubtitle(TextUtils.isEmpty(subTitle) ? null : subTitle);
			}
		}
		// Rebuilds the options menu on every resume; this does nothing if mActivity has not been
		// set by onAttach.
		invalidateOptionsMenu();
		super.onResume();
	}

	@Override
	public ListView getBaseListView() {
		return null;
	}

	@Override
	public void onDestroy() {
		// An open action mode is finished and the field is cleared, so a destroyed fragment leaves
		// no contextual bar behind.
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}
		super.onDestroy();
	}

	public boolean onBackPressed() {
		return false;
	}
	
	/**
	 * Null when there are no arguments or no tag key. add and show use the result as the fragment
	 * tag, and show also uses it as the back-stack name.
	 */
	private String getTagArgument() {
		Bundle arguments  = getArguments();
		return arguments != null ? arguments.getString(EXTRA_FRAGMENT_TAG): null;
	}
	
	public void add(FragmentActivity activity){ 
		add(activity, R.id.content_frame);
	}

	/**
	 * Adds this fragment on top of whatever is already in viewId, without replacing it or
	 * recording a back-stack entry.
	 */
	public void add(FragmentActivity activity, int viewId) {

		new MxitFragmentTransaction(activity.getSupportFragmentManager().beginTransaction(), activity).add(viewId, this, getTagArgument()).commit();

	}
	
	public void show(FragmentActivity activity) { 
		show(activity, R.id.content_frame);
	}

	/**
	 * Replaces the container's content and records a back-stack entry named by the tag argument.
	 */
	public void show(FragmentActivity activity, int viewId) {
			new MxitFragmentTransaction(activity.getSupportFragmentManager().beginTransaction(), activity).replace(viewId, this, getTagArgument()).addToBackStack(getTagArgument()).commit();
	}

	/**
	 * Replaces content_frame without recording a back-stack entry.
	 */
	public void showNoBackStack(FindFriendsActivity activity) {
			new MxitFragmentTransaction(activity.getSupportFragmentManager().beginTransaction(), activity).replace(R.id.content_frame, this, getTagArgument()).commit();
	}
	
	public void showNoBackStack(FragmentActivity activity) {
		showNoBackStack(activity, R.id.content_frame);
	}

	/**
	 * Pops the current top back-stack entry, then replaces through show, which records a new
	 * entry. This fragment therefore takes the popped entry's place instead of stacking above it.
	 */
	public void showNoBackStack(FragmentActivity activity, int viewId) {
			activity.getSupportFragmentManager().popBackStack();
			show(activity, viewId);
	}

	public ActionBarActivity getActionBarActivity() {
		return (ActionBarActivity) mActivity;
	}
	
	/**
	 * The menu must contain R.id.action_search, because the item found here is used without a null
	 * check.
	 */
	protected void hideSearchMenuOption(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_search);

		item.setVisible(false);
		MenuItemCompat.collapseActionView(item);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
	}
	
	@SuppressWarnings("unchecked")
	public static abstract class Builder<T extends BaseFragment, E extends Builder<T, E>> {

		Bundle args = new Bundle();
		Context context;
		/**
		 * Seeds the title and subtitle from the getTitle and getSubTitle hooks. These return null
		 * here, so nothing is stored unless a subclass overrides them, and later setters overwrite
		 * any seeded values.
		 */
		public Builder(Context context){
			this.context = context;
			if(getTitle() != null) args.putString(EXTRA_FRAGMENT_TITLE, getTitle());
			if(getSubTitle() != null) args.putString(EXTRA_FRAGMENT_SUBTITLE, getSubTitle());
		}
		protected E self() {
			return (E) this;
		}
		
		public E setTitle(String title) {
			args.putString(EXTRA_FRAGMENT_TITLE, title);
			return (E)self();
		}
		
		public E setOnAttachListener(boolean hasListener) {
			args.putBoolean(EXTRA_FRAGMENT_HAS_ONATTACH_LISTENER, hasListener);
			return self();
		}
		
		public E setSubTitle(String subTitle) {
			args.putString(EXTRA_FRAGMENT_SUBTITLE, subTitle);
			return (E)self();
		}
		
		public E showWizardNavigation() {
			args.putBoolean(EXTRA_FRAGMENT_SHOW_WIZARD_NAVIGATION, true);
			return self();
		}

		public E setTag(String tag) {
			args.putString(EXTRA_FRAGMENT_TAG, tag );
			return (E)self();
		}
		
		public abstract BaseFragment getFragment();

		@SuppressWarnings("unchecked")
		public T build() {
			T fragment = (T)getFragment();
			fragment.setArguments(args);
			return fragment;
		}
		
		/**
		 * show, add and addOnce cast the builder's context to FragmentActivity, so the builder
		 * must be created with one.
		 */
		public BaseFragment show(){
			T f = (T)build();
			f.show((FragmentActivity)context);
			return f;
		}
		
		public BaseFragment show(int viewId){
			T f = (T)build();
			f.show((FragmentActivity)context, viewId);
			return f;
		}
		
		public BaseFragment add(int viewId){
			T f = (T)build();
			f.add((FragmentActivity)context, viewId);
			return f;
		}
		
		/**
		 * Adds only when the container viewId holds no fragment, so repeated calls don't stack
		 * copies.
		 */
		public void addOnce(int viewId){
			FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
			Fragment fragment = fm.findFragmentById(viewId);
			if(fragment == null){
				add(viewId);
			}
		}
		
		public void add(){
			((BaseFragment)build()).add((FragmentActivity)context);
		}
		
		public String getTitle(){
			return null;
		}
		
		public String getSubTitle(){
			return null;
		}
	}
	
}
