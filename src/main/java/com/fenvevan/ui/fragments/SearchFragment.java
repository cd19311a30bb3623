/*
 * Shows the results of a server contact search as a paged list. loadData asks the transport for up
 * to 20 suggestions, starting at the number of ids already held. The listener appends the returned
 * user ids to mAddresses and refreshes the list, whose query filters local profiles through an IN
 * list built from those ids. Scrolling to the end of the list fetches the next page. The search
 * term and ids are saved across recreation, and mutex guards every read and write of mAddresses.
 */
package com.fenvevan.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.fenvevan.R;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.protocol.packet.MXitResponse;
import com.fenvevan.client.protocol.packet.MXitSuggestContactsResponse;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.views.EndlessListView;

import java.util.ArrayList;

public class SearchFragment extends ProfilesFragment {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    private final static String SEARCH_ARRAY_LIST = "SEARCH_ARRAY_LIST";
    private final static String SEARCH_TERM = "SEARCH_TERM";

    public SearchFragment() {
        super();

        mContactsMode = 5;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    /**
     * Called after each page of suggestions is applied; empty here so subclasses can react.
     */
    protected void completedSuggest(RequestFuture future) {};

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    private String searchTerm;

    /**
     * The work is posted to the list view so that adapter and list changes happen on the UI
     * thread. Any response other than a suggestion response shows an error toast. exceptionCaught
     * does nothing, so a failed request leaves the list unchanged.
     */
    protected ClientFutureListener listener = new ClientFutureListener() {
        @Override
        public void operationComplete(final ClientFuture clientFuture) {
            mContactList.post(new Runnable() {
                @Override
                public void run() {
                    MXitResponse response = ((RequestFuture) clientFuture).getResponse();

                    if (response instanceof MXitSuggestContactsResponse) {
                        MXitSuggestContactsResponse suggestedContactsResponse = (MXitSuggestContactsResponse) response;

                        synchronized (mutex) {
                            for (MXitSuggestContactsResponse.SuggestionItem item : suggestedContactsResponse.getSuggestions()) {
                                mAddresses.add(item.getUserId());
                            }
                        }

                        // Refreshes the adapter; because the address list has grown,
                        // getDefaultSelection now also matches the new profiles.
                        changeCursor(mAdapter, null);
                        // A full page of 20 means more results may follow
                        mContactList.newData(suggestedContactsResponse.getNumSuggestions() == 20);

                        completedSuggest((RequestFuture)clientFuture);

                    } else {
                        Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {
            //not used
        }
    };

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.action_add_contact);
        item.setVisible(false);

        item = menu.findItem(com.fenvevan.android.R.id.action_settings);
        item.setVisible(false);

        hideSearchMenuOption(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActionBarActivity().getSupportActionBar().setTitle("Search Results for '" + getSearchTerm() + "'");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Restores the term and the ids fetched so far. A missing saved list becomes an empty
        // list, so the next loadData starts again from offset 0.
        if (savedInstanceState != null) {
            setSearchTerm(savedInstanceState.getString(SEARCH_TERM));

            if (mAddresses != null) {
                synchronized (mutex) {
                    mAddresses = savedInstanceState.getStringArrayList(SEARCH_ARRAY_LIST);

                    if (mAddresses == null) {
                        mAddresses = new ArrayList<String>();
                    }
                }
            }
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        addFriendView.setVisibility(View.GONE);
        connectionsView.setVisibility(View.GONE);

        // Opens the profile for the address column of the tapped row; a row with no cursor is
        // ignored.
        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // navigate to profile of which the user clicked.

                Cursor cursor = (Cursor) mContactList.getItemAtPosition(position);
                if (cursor != null) {
                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    ProfileFragment.with(mActivity).setAddresss(address).show();
                }
            }
        });

        mContactList.ScrollFlags = 2;

        mContactList.showLoadingView();
        // Only scroll direction 2 fetches another page; other directions are ignored.
        mContactList.setOnLoadDataListener(new EndlessListView.OnLoadDataListener() {

            @Override
            public void loadData(int scrollDirection) {
                switch (scrollDirection) {
                    case 2:
                        SearchFragment.this.loadData();

                        break;
                }
            }
        });

        // Fetches the first page only when nothing was restored, so recreation does not request
        // the results again.
        if (mAddresses == null || mAddresses.size() == 0) {
            mContactList.setLoading(true);
            loadData();
        }

        return view;
    }

    @Override
    protected int getFragmentType() {
        return 6;
    }

    protected void loadData() {
        if (mAddresses == null) {
            mAddresses = new ArrayList<String>();
        }
        // The offset is the number of ids already held: with 40 held, the request starts at 40 and
        // asks for 20 more.
        RequestFuture request = getTransport().suggestContacts(2, getSearchTerm(), mAddresses.size(), 20);
        request.addListener(listener);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString(SEARCH_TERM, getSearchTerm());

        // Locked so the listener cannot add ids while the list is written to the bundle.
        synchronized (mutex) {
            savedInstanceState.putStringArrayList(SEARCH_ARRAY_LIST, mAddresses);
        }
    }

    /**
     * Builds the IN list from the held ids, doubling any single quote. For ids a and b the result
     * is "contact_type = 0 AND profiles.address in ('a', 'b')"; with no ids it ends in "in ()".
     */
    @Override
    protected String getDefaultSelection() {
        StringBuilder builder = new StringBuilder();
        builder.append("contact_type = 0");
        builder.append(" AND profiles.address in (");
        if (mAddresses != null) {
            String format = "'%s'";
            synchronized (mutex) {
                for (String address : mAddresses) {
                    // escape quotes so the address stays inside its SQL literal
                    String escaped = address != null ? address.replace("'", "''") : null;
                    builder.append(String.format(format, escaped));
                    //once done first iteration change format to include ", "
                    format = ", '%s'";
                }
            }
        }

        builder.append(")");

        return builder.toString();
    }

    @Override
    public Cursor query(CharSequence filter) {
        String selection;
        String sortOrder;

        Cursor cursor = null;
        FragmentActivity activity = mActivity;

        // Returns null when the fragment has no activity or content resolver.
        if (activity != null && activity.getContentResolver() != null) {

            selection = getDefaultSelection();
            sortOrder = "last_search_idx"; //need to order the cursor based on current mAddress list (order received from server)

            cursor = activity.getContentResolver().query(
                    UserContract.Profiles.CONTENT_URI, Query.Profiles.getProjection(),
                    selection, null, sortOrder);
        }

        return cursor;
    }

    @Override
    protected void onRegisterObserver() {
        //do not register an observer, since the search results are not the current account's contacts
        // Still load the held results, as the base class does here: onStop closed the last cursor.
        changeCursor(mAdapter, null);
    }

    @Override
    protected void onUnRegisterObserver() {
        //we have no observer registered so this can be an empty method
    }
}
