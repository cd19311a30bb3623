/*
 * Shows a swipeable list of the account's most recent contacts, up to 25. The rows come from a
 * CursorLoader over the contacts provider. A stored preference controls whether app-type contacts
 * are filtered out of the query, and the loader restarts whenever that setting changes on resume
 * or on an account switch. Swiping a row hides it at once through a wrapping cursor and clears its
 * keep_in_recents flag in the background. The undo entry sets that flag back. An options-menu
 * action opens the contacts screen for starting a new conversation.
 */
package com.fenvevan.ui.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.fenvevan.R;
import com.fenvevan.api.MxitFragmentTransaction;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.datamodel.types.OnAccountChangeListener;
import com.fenvevan.ui.adapters.ConversationsCursorAdapter;
import com.fenvevan.ui.datatypes.CursorWithDelete;
import com.fenvevan.ui.listeners.ContactListOnItemClickListener;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.cache.AsyncTask;
import com.fenvevan.util.cache.ImageLoader;

import de.timroes.android.listview.EnhancedListView;

/**
 * This fragment displays recent conversations.
 */
public class ConversationsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The serialization (saved instance state) Bundle key representing the apps visible flag
     */
    private static final String APPS_VISIBLE_KEY = "appsVisible";

    /**
     * Created only when null, so it survives view recreation while the fragment instance lives.
     * The dismiss callback swaps a wrapping cursor into it.
     */
    private ConversationsCursorAdapter mAdapter;

    private EnhancedListView mConversationsList;

    /**
     * Decides whether onCreateLoader adds the type filter: false excludes the listed types.
     * Because it starts false, a fresh instance first loads filtered; the onResume check then
     * restarts the loader if the preference (default true) says apps are visible.
     */
    private boolean mAppsVisible = false;

    /**
     * Empty-state view, toggled after each load by whether the list has any rows.
     */
    private View mNoConvo;

    private View mNoConvoText;

    /**
     * Returns a raw Builder, so callers chain settings and call build() to get the fragment.
     */
    public static Builder<?, ?> with(Context classContext) {
        return new Builder(classContext);
    }

    @Override
    public void onResume() {

        // Runs before the base onResume, so a changed preference restarts the loader as soon as
        // the screen comes back.
        updateAppVisible();

        super.onResume();

    }

    /**
     * Check the preferences to see if the apps visible/invisible setting has changed
     */
    private void updateAppVisible() {

        if (mActivity != null) {

            // A null prefs object counts as apps hidden, while a missing key counts as apps shown.
            SharedPreferences prefs = PreferencesFragment.getSharedAccountPrefs(mActivity);

            boolean appsVisible = prefs != null &&
                                  prefs.getBoolean("pref_show_apps", true);

            // Reloads only on a real change; an unchanged setting keeps the current cursor and
            // scroll position.
            if (appsVisible != mAppsVisible) {
                mAppsVisible = appsVisible;

                // The loader manager is used only while attached. Id 0 is the same loader as
                // LOADER_RECENTS, so this re-runs onCreateLoader with the new flag.
                if (isAdded()) {
                    getLoaderManager().restartLoader(0, null, this);
                }
            }

        }
    }

    private static final int LOADER_RECENTS = 0;

    private static final int NUM_RECENTS = 25;

    private OnAccountChangeListener mAccountChangeListener;

    /**
     * Order matters here: the saved flag is restored before initLoader runs at the end, so the
     * first query already uses it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.conversations_fragment, null);

        if (savedInstanceState != null) {
            // If the key is absent from a non-null bundle, apps count as visible.
            mAppsVisible = savedInstanceState.getBoolean(APPS_VISIBLE_KEY, true);
        }

        // Guarded so the account listener is registered only once per fragment instance, even if
        // the view is created again. On every account switch it re-reads that account's
        // preference.
        if (mAccountChangeListener == null) {

            PreferencesFragment prefs = PreferencesFragment.getInstance(mActivity);

            mAccountChangeListener = new OnAccountChangeListener() {

                @Override
                public void accountChanged(String address) {
                    updateAppVisible();
                }
            };

            prefs.addOnAccountChangeListener(mAccountChangeListener);

        }

        mConversationsList = (EnhancedListView) v.findViewById(R.id.conversations_list);

        if (mAdapter == null) {
            mAdapter = new ConversationsCursorAdapter(getActionBarActivity(), mCore);
        }

        LogUtils.i("listviewid: conversationslist " + (mConversationsList != null ? mConversationsList.toString() : null));

        mNoConvo = v.findViewById(R.id.no_conversations);

        // Captured as a final local so the background tasks below can reach the content resolver.
        final FragmentActivity activity = mActivity;

        mConversationsList.setBackgroundColor(mActivity.getResources().getColor(R.color.mxitBackgroundLight));
        mConversationsList.setOnItemClickListener(new ContactListOnItemClickListener(getActionBarActivity(), mConversationsList,this, true));

        mConversationsList.setAdapter(mAdapter);
        mConversationsList.setUndoStyle(EnhancedListView.UndoStyle.MULTILEVEL_POPUP);
        // The undo popup stays 4000 ms before it hides.
        mConversationsList.setUndoHideDelay(4000);

        mConversationsList.setRequireTouchBeforeDismiss(false);

        mConversationsList.setDismissCallback(new EnhancedListView.OnDismissCallback() {

            // Called when the user swiped an item from the list: the contact is removed from
            // recents in the background and an undoable entry is returned that restores it.

            @Override
            public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {
                Cursor c = (Cursor) listView.getItemAtPosition(position);

                // Read from the current cursor before it is replaced, because positions shift once
                // the row is hidden.
                final int contactId = Query.Recents.ID.getInt(c);

                // Clearing keep_in_recents writes to the provider off the UI thread; the visible
                // removal does not wait for it.
                new AsyncTask <Void, Void, Void> () {
                    @Override
                    protected Void doInBackground (Void... params) {

                        ContentValues values = new ContentValues();
                        values.put("keep_in_recents", 0);
                        activity.getContentResolver().update(UserContract.Contacts.CONTENT_URI, values, "_id=?", new String[] {String.valueOf (contactId)});
                        return null;

                    }
                }.execute();

                // Wraps the current cursor so the row at this position disappears at once. For
                // example, with 10 rows, dismissing position 3 leaves 9, and later rows move up by
                // one.
                mAdapter.swapCursor(new CursorWithDelete(mAdapter.getCursor(), position));

                mAdapter.notifyDataSetChanged();


                // Undo only writes keep_in_recents back to 1 for the same contact id; it does not
                // swap the adapter's cursor itself.
                return new EnhancedListView.Undoable() {
                    @Override
                    public void undo() {

                        new AsyncTask <Void, Void, Void> () {
                            @Override
                            protected Void doInBackground (Void... params) {

                                ContentValues values = new ContentValues();
                                values.put("keep_in_recents", 1);
                                activity.getContentResolver().update(UserContract.Contacts.CONTENT_URI, values, "_id=?", new String[] {String.valueOf (contactId)});
                                return null;

                            }
                        }.execute();

                    }

                    @Override
                    public String getTitle() {
                        return "Conversation removed.";
                    }
                };
            }
        });

        // Items may be swiped in both directions.
        mConversationsList.setSwipeDirection(EnhancedListView.SwipeDirection.BOTH);


        mConversationsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Swipe-to-dismiss is turned off during any scroll so a scroll gesture is not
                // taken as a dismiss. Image loading pauses only during a fling and resumes on
                // touch scroll or idle.
                switch(scrollState) {
                    case SCROLL_STATE_IDLE:
                        ImageLoader.resume();
                        mConversationsList.enableSwipeToDismiss();
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        mConversationsList.disableSwipeToDismiss();
                        ImageLoader.resume();
                        break;
                    case SCROLL_STATE_FLING:
                        mConversationsList.disableSwipeToDismiss();
                        ImageLoader.pause();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mConversationsList.enableSwipeToDismiss();

        // initLoader reuses an existing loader with this id and its last cursor instead of
        // querying again.
        getLoaderManager().initLoader(LOADER_RECENTS, null, this);

        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        CursorLoader cl = null;
        switch (id) {
            case LOADER_RECENTS:

                // The URI caps results at NUM_RECENTS rows. The type filter is added only when
                // apps are hidden; with apps visible, the selection is null and every type is
                // returned.
                cl = new CursorLoader(mActivity, UserContract.Contacts.buildLimitUri(NUM_RECENTS),
                        Query.Recents.getProjection(),
                        !mAppsVisible ? Query.Recents.TYPE + " NOT IN ('8','12','13','9')" : null, null, null);

                break;
        }
        // Stays null for any id other than LOADER_RECENTS.
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Ignores results that arrive after detaching or that carry no cursor.
        if (mActivity != null && cursor != null) {

            switch (loader.getId()) {
                case LOADER_RECENTS:

                    // changeCursor closes the previous cursor, including one wrapped by a dismiss.
                    mAdapter.changeCursor(cursor);

                    //:TODO replace with real view.
                    mConversationsList.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted, so the count is read on a later pass of the message loop,
                            // after the list has taken the new adapter data.
                            if (mConversationsList.getCount() == 0) {
                                mNoConvo.setVisibility(View.VISIBLE);
                            } else {
                                mNoConvo.setVisibility(View.GONE);
                            }
                        }
                    });


                    break;
            }
        }
    }

    @Override
    public void onStop() {
        // Pending undo entries are dropped when the fragment stops, so any swipe removals stand
        // from then on.
        mConversationsList.discardUndo();
        super.onStop();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            // Releases the cursor the loader is about to close, so the adapter never reads a
            // closed cursor.
            mAdapter.changeCursor(null);
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.action_add_conversation);
        // Assumes the host menu defines this item; this fragment only makes it visible.
        item.setVisible(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_add_conversation:
                FragmentManager fm = mActivity.getSupportFragmentManager();
                // Replaces the main content with the contacts screen under the back-stack name
                // "FRIENDS", so Back returns here.
                ContactsFragment changeFragment = (ContactsFragment)ContactsFragment.with(mActivity).showPhoneContacts(1).build();

                MxitFragmentTransaction transaction = new MxitFragmentTransaction(fm.beginTransaction(), mActivity);

                transaction.replace(R.id.content_frame, changeFragment, ContactsFragment.TAG).addToBackStack("FRIENDS").commit();

                result = true;

                break;
            default:

                result = super.onOptionsItemSelected(item);

                break;
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the flag so a recreated view queries with the same filter.
        outState.putBoolean(APPS_VISIBLE_KEY, mAppsVisible);

    }



    /**
     * The self-referencing generic lets chained setters from BaseFragment.Builder return this
     * subtype.
     */
    public static class Builder<T extends ConversationsFragment, E extends Builder<T, E>> extends BaseFragment.Builder<T, E> {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public ConversationsFragment getFragment() {
            return new ConversationsFragment();
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.conversations);
        }

        @Override
        public String getSubTitle() {
            return "";
        }
    }

}
