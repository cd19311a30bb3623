/*
 * Shows the navigation drawer list: fixed menu entries such as apps, friends, groups, invites,
 * newsfeed and profile, followed by up to 25 recent contacts. Tapping an entry replaces the main
 * content frame. Two cursor loaders feed it: one loads the recents into the RecentsCursorAdapter,
 * and the other reads the accounts table to set loginError from the current account.
 * adjustMenuItems reads the apps preference, toggles the apps row and restarts the recents loader
 * so its selection changes; it runs on resume and whenever the account listener fires. After each
 * recents load, the row matching the fragment currently in the content frame is checked.
 */
package com.fenvevan.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenvevan.R;
import com.fenvevan.api.MxitFragmentTransaction;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.datamodel.types.OnAccountChangeListener;
import com.fenvevan.ui.activities.MainActivity;
import com.fenvevan.ui.adapters.RecentsCursorAdapter;
import com.fenvevan.ui.listeners.ContactListOnItemClickListener;
import com.fenvevan.util.HapticUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.cache.ImageLoader;

public class RecentsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private ListView mRecentList;
	private RecentsCursorAdapter mAdapter;
	private SlidingPaneLayout mSliderLayout;
	/**
	 * Registered with PreferencesFragment only while null, so a recreated view does not add a
	 * second listener.
	 */
	private OnAccountChangeListener mAccountChangeListener;
	/**
	 * Set from the current account's row by the account loader. While true, the apps, friends,
	 * groups and newsfeed entries show the account error screen instead, and the invites and
	 * recent-contact entries open nothing.
	 */
	private boolean loginError = false;
    /**
     * Cached preference read by onCreateLoader when it builds the recents selection, so it must be
     * updated before the recents loader restarts.
     */
    private boolean appsVisible;

    /**
     * Loader ids; both onCreateLoader and onLoadFinished switch on them.
     */
    private static final int LOADER_RECENTS = 0;		// recents
    private static final int LOADER_ACCOUNT = 1;		// account details
	
	/**
	 * Row limit built into the recents content URI.
	 */
	private static final int NUM_RECENTS = 25;


    @Override
    public void onResume() {
        super.onResume();
        adjustMenuItems();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Pairs with onStop: the adapter observes account changes only while the fragment is
        // started. It refreshes its current account on each start because changes made while
        // stopped were not observed.
        if ( mAdapter != null ) {
            mAdapter.registerAccountObserver();
            mAdapter.updateCurrentAccount();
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
     * Wildcard types let callers chain setSliderLayout before build.
     */
    public static Builder<?, ?> with(Context context) {
		return new Builder<>(context);
	}
	
	/**
	 * Adjust the menu items because something has changed
	 */
	public void adjustMenuItems() {
		// Dereferences mAdapter below, so this must only run after onCreateView has created the
		// adapter.
		final SharedPreferences sPrefs = PreferencesFragment.getSharedAccountPrefs(mActivity);
        // Get the preference for if we should show the apps screen
        appsVisible = (sPrefs != null && sPrefs.getBoolean("pref_show_apps", true));

        mAdapter.setAppItemVisible(appsVisible);
        // Notify the data set has changed to update what's being shown
        mAdapter.notifyDataSetChanged();

        // Reinit the loader to re-query for recents so the changes take effect
        if ( isAdded() ) {
            getLoaderManager().restartLoader(LOADER_RECENTS, null, this);
        }
    }
	
	/**
	 * Get the slider layout being used by this fragment
	 * @return Slider Layout
	 */
	public SlidingPaneLayout getSliderLayout() {
		return mSliderLayout;
	}

	/**
	 * Set the slider layout to control
	 * @param drawerLayout - Drawer to control
	 */
	public void setSliderLayout(SlidingPaneLayout drawerLayout) {
		mSliderLayout = drawerLayout;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so layout params on the layout's root element are not
		// applied against the container.
		View view = inflater.inflate(R.layout.menu_fragment, null);
		
		if ( mAccountChangeListener == null ) {
            mAccountChangeListener = new OnAccountChangeListener() {

                @Override
                public void accountChanged(String address) {
                    adjustMenuItems();
                }
            };

            PreferencesFragment prefs = PreferencesFragment.getInstance(mActivity);
            prefs.addOnAccountChangeListener(mAccountChangeListener);
        }

        mRecentList = (ListView) view.findViewById(R.id.recents_list);

        if ( mAdapter == null) {
            mAdapter = new RecentsCursorAdapter(getActionBarActivity(), mCore);
        }

        ImageLoader.pauseOnFling(mRecentList);

        // Subclasses ContactListOnItemClickListener so recent contact rows reuse its handling
        // through super.onItemClick, while menu rows are handled here.
        mRecentList.setOnItemClickListener(new ContactListOnItemClickListener(getActionBarActivity(), mRecentList, this, true) {

            @Override
            public void onItemClick(AdapterView parent, View view, int position,
                    long id) {

                FragmentManager fm = mActivity.getSupportFragmentManager();

                // Clear the whole back stack
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                boolean closeDrawer = true;
                BaseFragment changeFragment = null;

                // See if the account is in an error state
                if (loginError)
                    changeFragment = AccountErrorFragment.with(mActivity).build();

                // The adapter maps a list position to a menu entry, or to RECENTS for contact
                // rows.
                switch (mAdapter.getMenuAction(position)) {
                    case APPS:
                        HapticUtils.performHapticFeedback(view);

                        if (changeFragment == null)
                            changeFragment = AppsFragment.with(mActivity).build();

                        changeFragment.showNoBackStack(mActivity);
                        break;

                    case FRIENDS:
                        HapticUtils.performHapticFeedback(view);

                        if (changeFragment == null)
                            changeFragment = ContactsFragment.with(mActivity).showPhoneContacts(1).build();

                        changeFragment.showNoBackStack(mActivity);
                        break;

                    case GROUPS:
                        HapticUtils.performHapticFeedback(view);

                        if (changeFragment == null)
                            changeFragment = GroupsFragment.with(mActivity).build();

                        changeFragment.showNoBackStack(mActivity);
                        break;

                    case INVITES:
                        HapticUtils.performHapticFeedback(view);

                        if (!loginError) {

                            // Invites replace the content frame through a MxitFragmentTransaction
                            // instead of showNoBackStack, and nothing is shown at all during a
                            // login error.
                            FragmentTransaction ft = fm.beginTransaction();
                            // Show the suggestions immediately and the invite list.
                            changeFragment = ((ConnectionsFragment.Builder) ConnectionsFragment
                                    .with(mActivity).setTitle(
                                            getString(R.string.connections))).showInvites()
                                    .showSuggestions().build();

                            new MxitFragmentTransaction(ft, mActivity).replace(R.id.content_frame,
                                    changeFragment).commit();
                        }
                        break;

                    case NEWSFEED:
                        HapticUtils.performHapticFeedback(view);

                        if (changeFragment == null)
                            changeFragment = TimelineFragment.with(mActivity).build();

                        // Unlike the other entries, the newsfeed uses show() rather than
                        // showNoBackStack.
                        changeFragment.show(mActivity);
                        break;

                    case PROFILE:
                        // Keep the drawer open
                        closeDrawer = false;
                        break;

                    case RECENTS:
                        if (!loginError)
                            super.onItemClick(parent, view, position - mAdapter.getRecentsStartPosition(), id);
                        break;

                    case NOTHING:
                        // Keep the drawer open
                        closeDrawer = false;
                        break;
                }

                // Close the sliding drawer if we're not showing on a tablet
                if (getSliderLayout() != null && closeDrawer && !MainActivity.getIsTablet())
                    getSliderLayout().closePane();
            }

        });

        mRecentList.setAdapter(mAdapter);

        getLoaderManager().initLoader(LOADER_RECENTS, null, this);
        getLoaderManager().initLoader(LOADER_ACCOUNT, null, this);
		
		return view;
	}

	/**
	 * Builds a {@link RecentsFragment}.  It is required the consumer supplies a
	 * {@link Context} to this builder.
	 *
	 * @param <T> - Concrete instances of the object being built.
	 * @param <E> - Defines the concrete {@link Builder} type.
	 */
	public static class Builder<T extends RecentsFragment, E extends Builder<T, E>> extends BaseFragment.Builder<T, E> {
		
		/**
		 * Applied to each fragment this builder creates, but only when one was set.
		 */
		private SlidingPaneLayout sliderLayout;

		/**
		 * Create a new instance of {@link Builder}.
		 * 
		 * @param context
		 */
		public Builder(Context context) {
			super(context);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public T getFragment() {
			// The cast is unchecked, so a builder for a subtype of RecentsFragment must override
			// getFragment to return that subtype.
			T f = (T) new RecentsFragment();
			
			if ( sliderLayout != null )
				f.setSliderLayout(this.sliderLayout);
			
			return f;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getTitle() {
			// The drawer has no title of its own.
			return null;
		}
		
		
		/**
		 * Sets the Layout to control when the Recent Fragment is visible.
		 * @param slidingPaneLayout Layout to control
		 * @return {@link Builder}.
		 */
		public E setSliderLayout(SlidingPaneLayout slidingPaneLayout) {
			this.sliderLayout = slidingPaneLayout;
			// self() returns E, so chained calls keep the concrete builder type.
			return self();
		}
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        Loader<Cursor> loader = null;

        switch(id) {

            case LOADER_RECENTS:
                // The URI caps results at NUM_RECENTS rows. When apps are hidden, rows whose type
                // is one of four fixed values are excluded; otherwise the null selection returns
                // every row.
                loader = new CursorLoader(mActivity,
                        UserContract.Contacts.buildLimitUri(NUM_RECENTS),
                        Query.Recents.getProjection(),
                        appsVisible ? null : Query.Recents.TYPE + " NOT IN ('8','12','13','9')",
                        null,
                        null);
                break;

            case LOADER_ACCOUNT:
                // Loads every account; onLoadFinished then picks out the current one.
                loader = new CursorLoader(mActivity,
                        UserContract.Accounts.CONTENT_URI,
                        Query.Accounts.getProjection(),
                        null,
                        null,
                        null);
                break;
        }

        return loader;
    }

    /**
     * Returns the list row to check for whatever fragment fills the content frame, or -1 when none
     * matches. For a chat, it scans the recents cursor for the chat address, ignoring case; the
     * last matching row wins and is offset by the recents start. Any exception is logged and
     * yields -1, so a finished load never fails here.
     */
    private int getCurrentFragmentPosition(Cursor data) {
        int position = -1;
        try {
            Fragment currentFragment = mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (currentFragment instanceof AppsFragment) {
                position = mAdapter.getPositionOfMenuAction(RecentsCursorAdapter.MenuAction.APPS);
            } else if (currentFragment instanceof GroupsFragment) {
                position = mAdapter.getPositionOfMenuAction(RecentsCursorAdapter.MenuAction.GROUPS);
            } else if (currentFragment instanceof ConnectionsFragment) {
                position = mAdapter.getPositionOfMenuAction(RecentsCursorAdapter.MenuAction.INVITES);
            } else if (currentFragment instanceof ContactsFragment) {
                position = mAdapter.getPositionOfMenuAction(RecentsCursorAdapter.MenuAction.FRIENDS);
            } else if (currentFragment instanceof ChatFragment) {
                String address = ((ChatFragment)currentFragment).getAddress();
                if (!TextUtils.isEmpty(address)) {
                    for (int i = 0; i < data.getCount(); i++) {
                        data.moveToPosition(i);
                        if (Query.Recents.ADDRESS.getString(data).equalsIgnoreCase(address)) {
                            position = mAdapter.getRecentsStartPosition() + i;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e("Unable to get current fragment position", e);
        }
        return position;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int position;

        if ( mActivity != null && data != null) {
            switch (loader.getId()) {

                case LOADER_RECENTS:
                    // Clears the old checked row before the cursor swap, so it does not stay
                    // highlighted at a stale position.
                    mRecentList.clearChoices();
                    // changeCursor closes the adapter's previous cursor.
                    mAdapter.changeCursor(data);
                    position = getCurrentFragmentPosition(data);
                    if (position != -1) {
                        mRecentList.setItemChecked(position, true);
                    }
                    break;

                case LOADER_ACCOUNT:
                    // Stops at the first row with is_current equal to 1. If no row matches,
                    // loginError keeps its previous value.
                    if (data.moveToFirst()) {
                        do {
                            final int isCurrentIndex = data.getColumnIndex("is_current");
                            boolean isCurrent = ((data.getInt(isCurrentIndex)) == 1);
                            if (isCurrent) {
                                loginError = Query.Accounts.OFFLINE_ERROR_STATE.getAccountLoginError(data);
                                break;
                            }
                        } while (data.moveToNext());
                    }
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        if ( mAdapter != null ) {
            mAdapter.changeCursor(null);
        }
    }
}
