package com.fenvevan.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenvevan.R;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.datamodel.types.OnAccountChangeListener;
import com.fenvevan.ui.activities.MainPreferences;
import com.fenvevan.ui.activities.callbacks.InviteCountControl;
import com.fenvevan.ui.activities.callbacks.NewsfeedCountControl;
import com.fenvevan.ui.activities.callbacks.OnInviteChangedListener;
import com.fenvevan.ui.activities.callbacks.OnNewsfeedCountChangedListener;
import com.fenvevan.ui.activities.callbacks.OnUnreadConversationsCountChangedListener;
import com.fenvevan.ui.activities.callbacks.UnreadConversationsCountControl;
import com.fenvevan.ui.adapters.MenuAdapter;
import com.fenvevan.ui.listeners.ContactListOnItemClickListener;
import com.fenvevan.util.HapticUtils;
import com.fenvevan.util.cache.ImageLoader;

/**
 * Navigation drawer menu. The hosting activity must implement the three count-control interfaces,
 * which onAttach checks. Unless a DrawerLayout is injected, it must also implement
 * DrawerLayoutControl.
 */
public class MenuFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, OnInviteChangedListener,
		OnNewsfeedCountChangedListener,
		OnUnreadConversationsCountChangedListener
{
	private static final int LOADER_ACCOUNT = 1;

	private OnAccountChangeListener mAccountChangeListener;

	private MenuAdapter mAdapter;
	private DrawerLayout mDrawerLayout;
	protected InviteCountControl mInviteCountControl;
	protected NewsfeedCountControl mNewsfeedCountControl;
	protected UnreadConversationsCountControl mUnreadConversationsCountControl;

	/**
	 * Set from the current account's row when the accounts loader delivers.
	 */
	private boolean loginError = false;
	/**
	 * Last menu action other than NOTHING; selecting NOTHING leaves it unchanged.
	 */
	private MenuAdapter.MenuAction currentMenuAction = MenuAdapter.MenuAction.NOTHING;

	public static Builder<?, ?> with(Context context) {
		return new Builder<>(context);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host missing any of the interfaces fails here at attach time, not later in onResume or
		// onCreateView.
		try {
			mInviteCountControl = (InviteCountControl) activity;
			mNewsfeedCountControl = (NewsfeedCountControl) activity;
			mUnreadConversationsCountControl = (UnreadConversationsCountControl) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity.toString() + " must implement InviteCountControl");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		adjustMenuItems();

		if (mAdapter != null) {
			mAdapter.updateCurrentAccount();
		}

		// Registered here and removed in onPause, so count changes refresh the menu only while the
		// fragment is resumed.
		mInviteCountControl.addOnInviteCountListener(this);
		mNewsfeedCountControl.addOnNewsfeedCountListener(this);
		mUnreadConversationsCountControl
				.addOnUnreadConversationsCountListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		mInviteCountControl.removeOnInviteCountListener(this);
		mNewsfeedCountControl.removeOnNewsfeedCountListener(this);
		mUnreadConversationsCountControl
				.removeOnUnreadConversationsCountListener(this);
	}

	/**
	 * Reads the per-account "pref_show_apps" flag, which defaults to true. With no account prefs
	 * the apps item is hidden. Needs mAdapter, which is created in onCreateView.
	 */
	public void adjustMenuItems() {
		SharedPreferences sharedPrefs = PreferencesFragment
				.getSharedAccountPrefs(mActivity);
		boolean showApps = sharedPrefs != null && sharedPrefs.getBoolean(
				"pref_show_apps", true);
		mAdapter.setAppItemVisible(showApps);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Asks the activity only when no layout was injected. The cast throws if the activity does not
	 * implement DrawerLayoutControl.
	 */
	public DrawerLayout getDrawerLayout() {
		if (mDrawerLayout == null) {
			mDrawerLayout = ((DrawerLayoutControl) mActivity)
					.getDrawerLayout();
		}
		return mDrawerLayout;
	}

	// Setter to allow us to inject the Drawerlayout we want to manipulate
	// externally into the fragment before it is created
	public void setDrawerLayout(DrawerLayout drawerLayout) {
		mDrawerLayout = drawerLayout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_fragment, null);
		// The guard stops a recreated view from registering a second listener with
		// PreferencesFragment.
		if (mAccountChangeListener == null) {
			mAccountChangeListener = new OnAccountChangeListener() {
				@Override
				public void accountChanged(String address) {
					adjustMenuItems();
				}
			};
			PreferencesFragment prefs = PreferencesFragment
					.getInstance(mActivity);
			prefs.addOnAccountChangeListener(mAccountChangeListener);
		}

		// Listener to handle selection of items in ListView
		ListView mRecentList = (ListView) view.findViewById(R.id.recents_list);
		// The adapter is kept across view recreation instead of being rebuilt.
		if (mAdapter == null) {
			mAdapter = new MenuAdapter(getActionBarActivity(), mCore,
					mInviteCountControl, mNewsfeedCountControl,
					mUnreadConversationsCountControl);
		}
		ImageLoader.pauseOnFling(mRecentList);
		mRecentList
				.setOnItemClickListener(new ContactListOnItemClickListener(
						getActionBarActivity(), mRecentList, this,
						true){
					@Override
					public void onItemClick(AdapterView parent, View view,
							int position, long id) {

						MenuAdapter.MenuAction nextAction = mAdapter.getMenuAction(position);

						// when an action is selected, clear the back stack
						FragmentManager fm = MenuFragment.this.mActivity.getSupportFragmentManager();

                        // Pops the back stack so the chosen screen replaces the current content
                        // instead of stacking on it.
                        int count = fm.getBackStackEntryCount();

                        for(int i = 0; i <= count; i++){
                            fm.popBackStack();
                        }

                        boolean closeDrawer = true;
						BaseFragment changeFragment = null;
						
						// A login error swaps in the account error screen for the items that show
						// a fragment. PROFILE, CONVERSATIONS and SETTINGS ignore it.
						if (loginError) {
							changeFragment = AccountErrorFragment
									.with(MenuFragment.this.mActivity).build();
						}

						// Update current content view to reflect active
						// selection
						if (nextAction != MenuAdapter.MenuAction.NOTHING) {
							currentMenuAction = nextAction;
						}
						switch (nextAction) {
							// PROFILE leaves the drawer open.
							case PROFILE:
								closeDrawer = false;
								break;
							case FRIENDS:
								HapticUtils.performHapticFeedback(view);
								if (changeFragment == null) {
									changeFragment = ContactsFragment
											.with(MenuFragment.this.mActivity).showPhoneContacts(1)
                                            .build();
								}
								changeFragment.show(MenuFragment.this.mActivity);
								break;
							case GROUPS:
								HapticUtils.performHapticFeedback(view);
								if (changeFragment == null) {
									changeFragment = GroupsFragment.with(
											MenuFragment.this.mActivity).build();
								}
								changeFragment.show(MenuFragment.this.mActivity);
								break;
							case APPS:
								HapticUtils.performHapticFeedback(view);
								if (changeFragment == null) {
									changeFragment = AppsFragment.with(
											MenuFragment.this.mActivity).build();
								}
								changeFragment.show(MenuFragment.this.mActivity);
								break;
							case NEWSFEED:
								HapticUtils.performHapticFeedback(view);
								if (changeFragment == null) {
									changeFragment = TimelineFragment.with(
											MenuFragment.this.mActivity).build();
								}
								changeFragment.show(MenuFragment.this.mActivity);
								break;
							case CONVERSATIONS:
								HapticUtils.performHapticFeedback(view);
								break;
							// Settings open as a separate activity, and the drawer still closes.
							case SETTINGS:
								Intent intent = new Intent(MenuFragment.this.mActivity,
										MainPreferences.class);
								MenuFragment.this.startActivity(intent);
								break;
							case NOTHING:
								closeDrawer = false;
						}
						// Null when the activity supplies no drawer, in which case nothing is
						// closed.
						if (getDrawerLayout() != null && closeDrawer) {
							getDrawerLayout().closeDrawers();
						}

					}
				});

		mRecentList
		.setAdapter(mAdapter);

		// Bind our callbacks to the accounts provider so we can retrieve
		// account information
		getLoaderManager().initLoader(LOADER_ACCOUNT, null, this);

		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> cursorLoader = null;

		switch (id) {
		case LOADER_ACCOUNT:
			cursorLoader = new CursorLoader(mActivity,
					UserContract.Accounts.CONTENT_URI,
					Query.Accounts.getProjection(), null, null, null);
			break;
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// Ignores results that arrive with no activity or no cursor.
		if ((mActivity == null) || (cursor == null)) {
			return;
		}

		int id = loader.getId();

		switch (id) {
		case LOADER_ACCOUNT:
			// read the login error state of the current account
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getInt(cursor
							.getColumnIndex("is_current")) == 1) {
						loginError = Query.Accounts.OFFLINE_ERROR_STATE
								.getAccountLoginError(cursor);
						break;
					}
				} while (cursor.moveToNext());
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onInviteCountChanged(int inviteCount) {
		notifyDataChanged();
	}

	@Override
	public void onSuggestionCountChanged(int suggestionCount) {
		// The suggestion count is not shown in this fragment
	}

	@Override
	public void onNewsfeedCountChanged(int newsfeedCount) {
		notifyDataChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onStop, so the adapter watches accounts only while the fragment is started.
		if (mAdapter != null) {
			mAdapter.registerAccountObserver();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mAdapter != null) {
			mAdapter.unregisterAccountObserver();
		}
	}

	/**
	 * Counts may change before the adapter exists; in that case there is nothing to redraw.
	 */
	private void notifyDataChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onUnreadConversationsCountChanged(int unreadConversationsCount) {
		notifyDataChanged();
	}

	public static class Builder<T extends MenuFragment, E extends Builder<T, E>>
			extends BaseFragment.Builder<T, E> {

		private DrawerLayout drawerLayout;

		public Builder(Context context) {
			super(context);
		}

		/**
		 * Injects the drawer only if one was set on the builder. Otherwise the fragment asks the
		 * activity on first use.
		 */
		@Override
		public MenuFragment getFragment() {
			MenuFragment f = new MenuFragment();

			// Push our drawerlayout into the fragment
			if (drawerLayout != null) {
				f.setDrawerLayout(drawerLayout);
			}
			return f;
		}

		@Override
		public String getTitle() {
			return null;
		}

		// Setter to allow us to inject the Drawerlayout we want to manipulate
		// externally into the fragment before it is created
		public E setDrawerLayout(DrawerLayout dl) {
			this.drawerLayout = dl;
			return self();
		}
	}

    public MenuAdapter.MenuAction getCurrentMenuAction(){
        return currentMenuAction;
    }

    public void setMenuAction(MenuAdapter.MenuAction menuAction){
        currentMenuAction = menuAction;
    }
}
