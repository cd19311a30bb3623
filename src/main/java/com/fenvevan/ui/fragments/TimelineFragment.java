/*
 * Shows the current account's timeline from the local content provider and lets the user pull down
 * to request newer events. One cursor loader feeds a TimelineCursorAdapter. Opening the view first
 * marks every unread timeline row as read. A refresh asks the transport for events after the
 * newest stored event id, and the spinner stops when the request completes or fails.
 */
package com.fenvevan.ui.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenvevan.R;
import com.fenvevan.analytics.AnalyticsUtils;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.comms.future.GenericFuture;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.adapters.TimelineCursorAdapter;
import com.fenvevan.util.ContentResolverUtil;
import com.fenvevan.util.cache.ImageLoader;

public class TimelineFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener {

    private ListView lv;
    private SwipeRefreshLayout swipeLayout;

    protected TimelineCursorAdapter mAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Created on attach rather than with the view, so the same adapter is still there when
        // onDetach reads its depth.
        mAdapter = new TimelineCursorAdapter(mActivity, mCore);
    }

    public static Builder<?, ?> with(
            Context context) {
        return new Builder<>(context);
    }

    public static class Builder<T extends TimelineFragment, E extends Builder<T, E>>
            extends BaseFragment.Builder<T, E> {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public T getFragment() {
            return (T) new TimelineFragment();
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.timeline);
        }
    }

    @Override
    public void onResume() {
        // The title and subtitle are set before super.onResume runs.
        getActionBarActivity().getSupportActionBar().setTitle(
                mActivity.getString(R.string.timeline));
        getActionBarActivity().getSupportActionBar().setSubtitle(null);

        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Track the depth of the timeline visited
        AnalyticsUtils.trackEvent(mActivity, "User", "timeline", "depth",
                mAdapter.getFurthestDepth());
    }

    /**
     * Reads the newest event id visible to the current account, using the loader's filter sorted
     * by timestamp descending, with "" when there are none. It then passes that id with the
     * account address to requestTimeline.
     */
    private GenericFuture getTimelineEvents() {

        PreferencesFragment prefs = PreferencesFragment.getInstance(mActivity);
        // newest event id of the current account's timeline
        String eventid = ContentResolverUtil
                .simpleQueryForString(
                        mActivity.getContentResolver(),
                        UserContract.Timeline.CONTENT_URI,
                        "event_id",
                        "(contacts._id not null and contacts.account_id = (select account_id from current_account) and contacts.sub_type <> 83) or profiles._id = (select profile_id from accounts join current_account on accounts._id = current_account.account_id)",
                        null, "timestamp DESC", "");

        return mCore.getTransport().requestTimeline(prefs.getAddress(), 100, eventid, 0, true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false, so the container attaches the view itself.
        View fragment = inflater.inflate(R.layout.timeline_fragment, container,false);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ContentValues values = new ContentValues();
        values.put("unread", "0");
        // Clears every unread flag before the list loads, so opening the timeline counts as
        // reading it.
        mActivity.getContentResolver().update(UserContract.Timeline.CONTENT_URI, values, "unread=1", null);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.mxitLightOrange, R.color.mxitApps, R.color.mxitMessages, R.color.mxitGroups);

        lv = (ListView) view.findViewById(R.id.timeline_listview);
        lv.setAdapter(mAdapter);

        // Pause image loading while the list is flung
        ImageLoader.pauseOnFling(lv);

        // Uses a single loader, id 0; onCreateLoader ignores the id.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Matches events from contacts of the current account, except one contact sub type, plus
        // events from the current account's own profile.
        return new CursorLoader(mActivity,
                UserContract.Timeline.CONTENT_URI,
                Query.Timeline.getProjection(),
                "(contacts._id not null and contacts.account_id = (select account_id from current_account) and contacts.sub_type <> 83) or profiles._id = (select profile_id from accounts join current_account on accounts._id = current_account.account_id)",
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // changeCursor closes the adapter's previous cursor.
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The post action is made visible only while this fragment prepares the menu.
        MenuItem item = menu.findItem(R.id.action_post_feed);
        item.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        switch (item.getItemId()) {
            case R.id.action_post_feed:
                // Tapping post opens TimelinePostFragment and consumes the item; other items go to
                // the base class.
                TimelinePostFragment.with(mActivity).show();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onRefresh() {
        GenericFuture future = getTimelineEvents();

        future.addListener(new ClientFutureListener() {

            @Override
            public void operationComplete(ClientFuture clientFuture) {
                // Posted to the list so the spinner is stopped on the UI thread whichever thread
                // completes the future.
                lv.post(new Runnable() {

                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {
                // The refresh spinner is also stopped on the UI thread when the request fails.
                lv.post(new Runnable() {

                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(false);
                    }
                });
            }
        });
    }
}
