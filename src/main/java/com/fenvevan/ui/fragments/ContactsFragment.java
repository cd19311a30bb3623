/*
 * Shows the user's contacts in a list backed by a content-provider cursor, with optional header
 * rows, a search filter, an optional phone-book section and a multi-select action mode for sharing
 * or picking contacts. Full loads go through changeCursor, which runs query and queryContacts on a
 * background AsyncTask and swaps the cursor in on the main thread. Typed search text goes instead
 * through the adapter's Filter and the FilterQueryProvider installed in onCreateView.
 * mOldQueryText is the shared record of the current search: the content observer and the
 * suggestion-count callback only refresh the list while it is empty. mInviteCountControl is taken
 * from the activity in onAttach and used from onResume on. The nested Builder writes display
 * options into the arguments that the getters here read back.
 */
package com.fenvevan.ui.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.fenvevan.R;
import com.fenvevan.analytics.AnalyticsUtils;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.datamodel.types.OnAccountChangeListener;
import com.fenvevan.ui.activities.ChangeMxitIdActivity;
import com.fenvevan.ui.activities.PasswordActivity;
import com.fenvevan.ui.activities.callbacks.InviteCountControl;
import com.fenvevan.ui.activities.callbacks.OnInviteChangedListener;
import com.fenvevan.ui.adapters.BaseContactsCursorAdapter;
import com.fenvevan.ui.adapters.ContactsCursorAdapter;
import com.fenvevan.ui.adapters.SelectableCursorAdapter;
import com.fenvevan.ui.datatypes.ContactViewType;
import com.fenvevan.ui.datatypes.GetContactsControl;
import com.fenvevan.ui.datatypes.SparseBooleanArrayParcelable;
import com.fenvevan.ui.listeners.ContactListOnItemClickListener;
import com.fenvevan.ui.views.EndlessListView;
import com.fenvevan.ui.views.TextView;
import com.fenvevan.util.ContentResolverUtil;
import com.fenvevan.util.LogUtils;

import java.util.ArrayList;
import java.util.Random;

/**
 * getFragmentType, fixed at 1 in this class, selects which header, search row, empty view and
 * action-mode ending apply, so overriding it changes which of the branches below run.
 */
public class ContactsFragment extends BaseFragment implements OnInviteChangedListener
{
    private static final Uri CONTENT_URI = UserContract.Contacts.CONTENT_URI;
    /**
     * Bundle keys used by onSaveInstanceState and restoreInstanceState; the scroll position and
     * pixel offset, whether the action mode was open, and mContactsMode all survive recreation
     * through them.
     */
    private static final String LIST_POSITION_KEY = "listPosition";
    private static final String ITEM_POSITION_KEY = "itemPosition";
    private static final String IN_ACTION_MODE = "inActionMode";
    private static final String CONTACTS_MODE = "contactsMode";

    protected static final String SELECT_NO_MATCH = "'NOTHINGWILLMATCHTHIS'";
    protected static final String EXTRA_SELECTION_MODE = "selectionMode";
    /**
     * Argument keys written by Builder.showPhoneContacts and read by getPhoneContactsDisplayMode
     * and getPhoneContactsSectionTitle; a display mode of 0, the value used when the key is
     * absent, leaves the phone-book section out of query.
     */
    protected static final String EXTRA_PHONE_CONTACTS_DISPLAY_MODE = "phoneContactsDisplayMode";
    protected static final String EXTRA_PHONE_CONTACTS_SECTION_TITLE = "phoneContactsSectionTitle";

    /**
     * Defaults to 4, the browsing mode: onCreateView adds the header row and the open-contact
     * click handler only for 4, does no mode setup for 5 and starts multi-select for any other
     * value; setMode must run before the view is created for another mode to take effect.
     */
    protected int mContactsMode = 4;
    protected EndlessListView mContactList;

    protected CursorAdapter mAdapter;
    protected ContactsChangeObserver mObserver;

    protected SearchView mSearchView;
    protected TextView searchText;

    protected EditText mFilterText;
    protected InviteCountControl mInviteCountControl;

    protected final Object mutex = new Object();
    /**
     * Last search text handled by onQueryTextChange; an empty value means no search is active,
     * which is what lets ContactsChangeObserver and onSuggestionCountChanged refresh the list and
     * header rows.
     */
    protected String mOldQueryText = "";

    private OnAccountChangeListener mAccountChangeListener;
    protected PreferencesFragment prefs;

    /**
     * Pending selections pushed into the adapter by onCreateView in selection modes and then
     * nulled, so a later view recreation does not apply them again.
     */
    private SparseBooleanArrayParcelable selectedIds;
    private ArrayList<String> mSelectedAddresses;

    /**
     * Scroll state kept between onStop and the next completed load; restoreScrollPos treats a
     * position of -1 as nothing to restore, and the starting value 0 makes the first load scroll
     * to the top.
     */
    int itemScrollPosition;
    int itemScrollOffset;
    protected View noGroups;
    protected View noGroupMembers;
    protected View noSearch;
    protected View noPhoneContacts;
    private Uri mImageToShare;
    private String mTextToShare;

    protected View headerItem;
    protected View appsHeaderItem;
    protected View connectionsView;
    private View connectionsLayoutDivider;
    protected View changeMxitIDView;
    private View mxitidLayoutDivider;
    protected View changePasswordView;
    private View passwordLayoutDivider;
    protected View addFriendView;
    protected View searchHeader;

    /**
     * Cleared in onSaveInstanceState; while true, ending the action mode in mode 3 pops the back
     * stack.
     */
    protected Boolean mPopBackstackOnActionModeFinished = true;

    /**
     * Passed to startSupportActionMode; its onDestroyActionMode puts the list back into single-tap
     * browsing.
     */
    protected ActionMode.Callback mActionModeCallback = new ContactsActionModeCallback();

    /**
     * Captured in onPrepareOptionsMenu so the search header click handlers can collapse the search
     * action view.
     */
    private MenuItem searchItem;

    /**
     * Image sent as a file message by the share action when mContactsMode is 1; it has to be set
     * before the user confirms the share.
     */
    public void setImageToShare(final Uri imageToShare)
    {
        mImageToShare = imageToShare;
    }

    /**
     * Text sent to each selected address by the share action when mContactsMode is 2.
     */
    public void setTextToShare(final String textToShare)
    {
        mTextToShare = textToShare;
    }

    /**
     * Opens the support action mode with mActionModeCallback and titles it with the zero-selected
     * string painted with 0xFFFFFFFF, opaque white in Android's ARGB color format; with a null
     * activity nothing happens and mActionMode keeps its previous value.
     */
    protected void startActionMode(ActionBarActivity actionbar)
    {
        if (actionbar != null)
        {
            mActionMode = actionbar.startSupportActionMode(mActionModeCallback);
            String multiSelectTitle = actionbar.getString(R.string.multi_select_0_selected);
            SpannableString s = new SpannableString(multiSelectTitle);
            s.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, multiSelectTitle.length(), 0);
            mActionMode.setTitle(s);
        }
    }

    /**
     * Returns a Builder bound to the context; its options end up in the fragment's arguments.
     */
    public static ContactsFragment.Builder<?, ?> with(Context context)
    {
        return new ContactsFragment.Builder<>(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The hosting activity must implement InviteCountControl; the rethrown exception names
            // the activity so the failing host is visible in the message.
            mInviteCountControl = (InviteCountControl) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement InviteCountControl");
        }
    }

    /**
     * Watches CONTENT_URI and its descendants, then starts an unfiltered load, so the list is
     * repopulated every time the fragment starts, including after onStop closed the adapter's
     * cursor.
     */
    protected void onRegisterObserver()
    {
        mActivity.getContentResolver().registerContentObserver(CONTENT_URI, true, mObserver);
        changeCursor(mAdapter, "");
    }

    protected void onUnRegisterObserver()
    {
        mActivity.getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void onStart()
    {
        onRegisterObserver();
        super.onStart();
    }

    @Override
    public void onStop()
    {
        // The observer is removed before the cursor is closed so no change notification starts a
        // reload for a stopped fragment; the scroll position is then kept in fields so the load
        // started by the next onStart can return to it.
        onUnRegisterObserver();

        if (mAdapter != null)
        {
            if (mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed())
            {
                mAdapter.getCursor().close();
            }
        }

        saveScrollPos();
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Header rows are synced with the current counts before listening, since counts may have
        // changed while paused; onPause removes the listener, so count callbacks only arrive while
        // resumed.
        updateSuggestionCount(mInviteCountControl.getInviteCount(), mInviteCountControl.getSuggestionCount());
        mInviteCountControl.addOnInviteCountListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mInviteCountControl.removeOnInviteCountListener(this);
    }

    @Override
    protected int getFragmentType()
    {
        return 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Both header layouts are inflated on every call, but at most one is added to the list and
        // only in mode 4; the nag, connections, add-friend and contacts search rows all live in
        // headerItem.
        headerItem = inflater.inflate(R.layout.header_item, null);
        appsHeaderItem = inflater.inflate(R.layout.apps_header_item, null);
        changeMxitIDView = headerItem.findViewById(R.id.change_mxitid_layout);
        changeMxitIDView.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Intent intent = new Intent(mActivity,ChangeMxitIdActivity.class);
                                startActivity(intent);
                            }
                        }
                );
        mxitidLayoutDivider = (View) headerItem.findViewById(R.id.mxitid_layout_divider);

        changePasswordView = headerItem.findViewById(R.id.password_layout);
        changePasswordView.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Intent intent = new Intent(mActivity,PasswordActivity.class);
                                startActivity(intent);
                            }
                        }
                );
        passwordLayoutDivider = (View) headerItem.findViewById(R.id.password_layout_divider);

        // Type 1 takes its search row from headerItem and type 2 from appsHeaderItem; any other
        // type leaves searchHeader null, which showSearchHeader and hideSearchHeader tolerate.
        if(getFragmentType() == 1)
        {
            searchHeader = (View) headerItem.findViewById(R.id.search_layout);
            searchText = (TextView) searchHeader.findViewById(R.id.search_subtext);
            // The subtext starts with an empty search term; onQueryTextChange reformats it with
            // each new query.
            searchText.setText(String.format(mActivity.getResources().getString(R.string.search_mxit_for_contacts_subtext), ""));
            searchHeader.setOnClickListener
                    (
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // collapse the search action view
                                    MenuItemCompat.collapseActionView(searchItem);
                                    // Collapsing the action view first runs
                                    // onMenuItemActionCollapse, which resets the filter and header
                                    // rows before the search fragment is shown with the query
                                    // text.
                                    SearchFragment searchFragment = new SearchFragment();
                                    String searchTerm = mSearchView.getQuery().toString();
                                    searchFragment.setSearchTerm(searchTerm);

                                    hideSearchHeader();
                                    searchFragment.show(mActivity);

                                }
                            }
                    );
        }
        else if (getFragmentType() == 2)
        {
            searchHeader = (View) appsHeaderItem.findViewById(R.id.search_layout);
            searchHeader.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // collapse the search action view
                    MenuItemCompat.collapseActionView(searchItem);

                    // Opens the conversation for the fixed address "apps", reading contact_type
                    // and flags for it from its profile URI.
                    String address = "apps";
                    ContentResolver resolver = mActivity.getContentResolver();
                    Uri profileUri = UserContract.Profiles.buildProfileUri(address);

                    MessageFragment.with(mActivity)
                            .setAddress(address)
                            .setContactType(ContentResolverUtil.simpleQueryForInt(resolver, profileUri, "contact_type", 0))
                            .setContactFlags(ContentResolverUtil.simpleQueryForInt(resolver, profileUri, "flags", 0))
                            .show();
                }
            });
        }
        connectionsView = (View) headerItem.findViewById(R.id.connections_layout);
        connectionsView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the connections screen with both invites and suggestions listed.
                ConnectionsFragment.with(mActivity)
                                    .setTitle(getString(R.string.connections))
                                    .showInvites()
                                    .showSuggestions()
                                    .show();
            }
        });

        connectionsLayoutDivider = (View)headerItem.findViewById(R.id.connections_layout_divider);

        addFriendView = headerItem.findViewById(R.id.add_a_friend);
        addFriendView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AddFriendFragment.with(mActivity).show();
                // An analytics event is recorded on each tap of the add-friend row.
                AnalyticsUtils.trackEvent(mActivity, "User", "user.shareintentinvite", "");
            }
        });


        View view = inflater.inflate(R.layout.contact_list, null);

        mContactList = (EndlessListView) view.findViewById(R.id.contact_listview);
        mContactList.setTextFilterEnabled(true);

        noGroups = view.findViewById(R.id.no_groups);
        noGroupMembers = view.findViewById(R.id.no_group_members);
        noSearch = view.findViewById(R.id.no_search);
        noPhoneContacts = view.findViewById(R.id.no_phone_contacts_to_join);

        // All four empty views start hidden; handleEmptyView later reveals at most one of them,
        // chosen by fragment type.
        noGroups.setVisibility(View.GONE);
        noGroupMembers.setVisibility(View.GONE);
        noSearch.setVisibility(View.GONE);
        noPhoneContacts.setVisibility(View.GONE);

        // A new observer per view; onStart registers whichever instance is current and onStop
        // unregisters the same one.
        mObserver = new ContactsChangeObserver();

        // The adapter outlives view recreation, so its cursor and selection carry over; only the
        // first onCreateView builds one.
        if(mAdapter == null)
        {
            createAdapter();
        }

        if (mContactsMode == 4)
        {
            if (getFragmentType() == 1)
            {
                mContactList.addHeaderView(headerItem);
            }
            else if (getFragmentType() == 2)
            {
                mContactList.addHeaderView(appsHeaderItem);
            }
        }

        // prefs must be set before the account listener and showNagViews below read it.
        prefs = PreferencesFragment.getInstance(mActivity);

        // The account listener is created and registered once per fragment instance, so later
        // onCreateView calls do not stack extra listeners; it redraws the nag rows through the
        // prefs field.
        if (mAccountChangeListener == null)
        {
            mAccountChangeListener = new OnAccountChangeListener()
            {
                @Override
                public void accountChanged(String address)
                {
                    showNagViews(prefs);
                }
            };
            PreferencesFragment prefs = PreferencesFragment.getInstance(mActivity);
            prefs.addOnAccountChangeListener(mAccountChangeListener);
        }
        showNagViews(prefs);

        // Connections and add-friend rows start hidden; restoreHeaders or updateSuggestionCount
        // reveal them once a load completes or counts arrive.
        addFriendView.setVisibility(View.GONE);
        connectionsView.setVisibility(View.GONE);
        connectionsLayoutDivider.setVisibility(View.GONE);

        LogUtils.i("listviewid contacts fragment: " + mContactList.toString());
        mContactList.setLoadingView(R.layout.endless_loading_view, R.id.endless_scroll_progressbar);
        mContactList.setAdapter(mAdapter);

        // Runs after setAdapter because it reaches the selectable adapter through
        // mContactList.getAdapter(); it may also replace mContactsMode and open the action mode,
        // which the branches below then see.
        restoreInstanceState(savedInstanceState);

        if (mContactsMode == 4)
        {
            // In mode 4 a tap opens the contact through ContactListOnItemClickListener rather than
            // toggling a selection.
            mContactList.setOnItemClickListener(new ContactListOnItemClickListener(getActionBarActivity(), mContactList, this, false));

            // The adapter's Filter calls runQuery on a worker thread, so the row count is taken
            // there and the empty-view update is posted to the list's UI thread.
            mAdapter.setFilterQueryProvider(new FilterQueryProvider()
            {
                @Override
                public Cursor runQuery(CharSequence constraint)
                {
                    Cursor cursor = query(constraint);
                    final int rowCount = cursor.getCount();
                    mContactList.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handleEmptyView(rowCount);
                        }
                    });
                    return cursor;
                }
            });
        }
        else if (mContactsMode != 5)
        {
            // restoreInstanceState may already have opened the action mode; this check keeps a
            // second one from starting.
            if (mActionMode == null)
            {
                startActionMode(getActionBarActivity());
            }
            if (selectedIds != null)
            {
                ((SelectableCursorAdapter) mAdapter).setSelectedItemsIds(selectedIds);
                setActionModeTitle();
                selectedIds = null;
            }
            if (mSelectedAddresses != null)
            {
                ((SelectableCursorAdapter) mAdapter).setSelectedAddresses(mSelectedAddresses);
                setActionModeTitle();
                mSelectedAddresses = null;
            }
            // In selection modes a tap toggles the row instead of opening it, and
            // notifyDataSetChanged redraws the check state.
            mContactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view,
                                        int position, long id)
                {
                    onListItemCheck(position);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        return view;
    }

    /**
     * Returns 0 when there are no arguments or the key is absent; query treats 0 as no phone-book
     * section and 2 as showing the phone book regardless of the account preference.
     */
    private int getPhoneContactsDisplayMode()
    {
        int displayMode = 0;
        if (getArguments() != null)
        {
            displayMode = getArguments().getInt(EXTRA_PHONE_CONTACTS_DISPLAY_MODE, displayMode);
        }

        return displayMode;
    }

    /**
     * Returns "" without an activity; otherwise the title from the arguments when that key exists,
     * even if its value is null, else the default phone contacts heading.
     */
    private String getPhoneContactsSectionTitle()
    {
        String title = "";

        if (mActivity == null)
        {
            return title;
        }

        title = mActivity.getString(R.string.phone_contacts_heading);

        if (getArguments() != null)
        {

            if (getArguments().containsKey(EXTRA_PHONE_CONTACTS_SECTION_TITLE))
            {
                title = getArguments().getString(EXTRA_PHONE_CONTACTS_SECTION_TITLE);
            }
        }

        return title;
    }

    /**
     * Hides every nag row, then shows at most one: the change-ID row when isGenerated() is true,
     * otherwise the password row when isPasswordGenerated() is true; with both true only the
     * change-ID row appears. Without an activity or prefs the rows are left as they were.
     */
    private void showNagViews(PreferencesFragment prefs)
    {
        if (mActivity == null)
        {
            return;
        }

        if(prefs == null)
        {
            return;
        }

        boolean isGenerated = prefs.isGenerated();
        boolean isPasswordGenerated = prefs.isPasswordGenerated();

        hideNagViews();

        if (isGenerated)
        {
            changeMxitIDView.setVisibility(View.VISIBLE);
            mxitidLayoutDivider.setVisibility(View.VISIBLE);
        }
        else if (isPasswordGenerated)
        {
            changePasswordView.setVisibility(View.VISIBLE);
            passwordLayoutDivider.setVisibility(View.VISIBLE);
        }
    }

    private void hideNagViews()
    {
        changeMxitIDView.setVisibility(View.GONE);
        mxitidLayoutDivider.setVisibility(View.GONE);
        changePasswordView.setVisibility(View.GONE);
        passwordLayoutDivider.setVisibility(View.GONE);
    }

    /**
     * The list later casts this adapter to SelectableCursorAdapter and BaseContactsCursorAdapter,
     * so any replacement built here by a subclass has to satisfy both casts.
     */
    protected void createAdapter()
    {
        ContactsCursorAdapter adapter = new ContactsCursorAdapter(mActivity, mCore, mContactsMode);
        adapter.setContentUri(CONTENT_URI);
        mAdapter = adapter;
    }

    /**
     * Moves the adapter's cursor to the clicked position and reads its view type; rows that
     * ContactViewType.isSelectable rejects are ignored and the title stays unchanged.
     */
    protected void onListItemCheck(int position)
    {
        Cursor cursor = getSelectableCursorAdapter().getCursor();
        cursor.moveToPosition(position);
        int viewType = Query.Contacts.VIEW_TYPE.getInt(cursor);

        if (ContactViewType.isSelectable(viewType))
        {
            getSelectableCursorAdapter().toggleSelection(position);
            setActionModeTitle();
        }
    }

    /**
     * The title is the selected count, a space and the action_mode_title string, painted white;
     * e.g. three selections give "3 " followed by that string. Nothing happens while no action
     * mode is open.
     */
    private void setActionModeTitle()
    {
        if (mActionMode != null)
        {
            String actionTitle = String.valueOf(getSelectableCursorAdapter().getSelectedCount()) + " " + mActivity.getString(R.string.action_mode_title);
            SpannableString s = new SpannableString(actionTitle);
            s.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, actionTitle.length(), 0);
            mActionMode.setTitle(s);
        }
    }

    /**
     * Base SQL WHERE clause. Modes 1 and 2 give "contact_type IN (0,18, 27,14)  AND " followed by
     * SELECTION_NOT_CONNECTIONS; every other mode, e.g. 4, gives "contact_type IN (0,18)  AND "
     * followed by the same clause.
     */
    protected String getDefaultSelection()
    {
        return new StringBuilder()
                .append("contact_type IN (0,18")
                .append(mContactsMode == 1 || mContactsMode == 2 ? ", 27,14" : "")
                .append(") ")
                .append(" AND ")
                .append(UserContract.Contacts.SELECTION_NOT_CONNECTIONS)
                .toString();
    }


    protected Cursor addSectionHeading(String heading, int displayMode)
    {
        return addSectionHeading(heading, displayMode, true);
    }

    protected Cursor addDisabledSectionHeading(String heading, int displayMode)
    {
        return addSectionHeading(heading, displayMode, false);
    }

    /**
     * Builds a one-row MatrixCursor with the heading columns so it can be merged between other
     * cursors. The _ID is Integer.MAX_VALUE plus a random int, a value from -1 to 4294967294; e.g.
     * nextInt() returning 5 yields 2147483652. The view type is 2 when enabled and 3 when
     * disabled.
     */
    private Cursor addSectionHeading(String heading, int displayMode, boolean enabled)
    {
        String[] columns = {BaseColumns._ID, Query.SectionHeading.VIEW_TYPE.colName(), Query.SectionHeading.NAME.colName(), Query.SectionHeading.DISPLAY_MODE.colName()};
        MatrixCursor cursor = new MatrixCursor(columns);
        Random rand = new Random(System.nanoTime());
        cursor.addRow(new Object[]{new Long((long) Integer.MAX_VALUE + rand.nextInt()), new Integer(enabled ? 2 : 3), heading, displayMode});

        return cursor;

    }

    /**
     * Returns null without an activity or resolver. A non-empty s adds a name LIKE clause with
     * single quotes doubled so the text stays inside the SQL literal; e.g. s = "O'Neil" appends "
     * AND <name column> LIKE '%O''Neil%'". The caller owns the returned cursor and must close it
     * or hand it to an adapter.
     */
    protected Cursor queryContacts(CharSequence s, String defaultSelection, String orderBy)
    {
        Cursor cursor = null;

        FragmentActivity activity = mActivity;

        if (activity == null || activity.getContentResolver() == null)
            return cursor;


        // Apply a filter if any.
        String selection = defaultSelection;

        if (!TextUtils.isEmpty(s))
        {
            StringBuilder filterSb = new StringBuilder()
                    .append(selection)
                    .append(" AND ")
                    .append(Query.Contacts.NAME.colName())
                    .append(" LIKE '%")
                    .append(s.toString().replace("'", "''"))
                    .append("%'");

            selection = filterSb.toString();
        }

        cursor = activity.getContentResolver().query(UserContract.Contacts.CONTENT_URI, Query.Contacts.getProjection(), selection, null, orderBy);

        return cursor;
    }

    /**
     * Starts from the filtered contacts cursor and then, when a phone display mode is set, decides
     * on a phone-book section. If the "pref_hide_address_book" account value is true, its default,
     * or the mode is 2, phone-book rows matching the same name filter are appended after a heading
     * row. Otherwise a disabled heading with the show_phone_contacts text is appended, but only
     * when not filtering; while filtering, the contacts cursor is returned alone.
     */
    protected Cursor query(CharSequence s)
    {
        Cursor cursor = null;

        FragmentActivity activity = mActivity;
        if (activity == null || activity.getContentResolver() == null)
            return cursor;

        cursor = queryContacts(s, getDefaultSelection(), UserContract.Contacts.SORT);

        if (getPhoneContactsDisplayMode() != 0)
        {

            boolean isFiltering = !TextUtils.isEmpty(s);
            boolean showPhoneAddressBook = PreferencesFragment.Account.get(mActivity, "pref_hide_address_book", true);

            if (showPhoneAddressBook || getPhoneContactsDisplayMode() == 2)
            {
                Cursor phoneBook = activity.getContentResolver().query(UserContract.PhoneBook.CONTENT_URI, Query.PhoneBook.getProjection(), isFiltering ? Query.PhoneBook.NAME.colName() + " LIKE '%" + s.toString().replace("'", "''") + "%'" : "", null, Query.PhoneBook.NAME.colName() + " COLLATE NOCASE");

                if (phoneBook.getCount() != 0)
                {
                    Cursor sectionHeading = addSectionHeading(getPhoneContactsSectionTitle(), getPhoneContactsDisplayMode());

                    // The merged order is contacts, heading, phone book, so the first row after
                    // the last contact is always the heading.
                    cursor = new MergeCursor(new Cursor[]{cursor, sectionHeading, phoneBook});
                }
                else
                {
                    // An empty phone-book cursor is closed here because it is not merged and
                    // nothing else would release it.
                    phoneBook.close();
                }
            }

            else if (!isFiltering)
            {
                Cursor sectionHeading = addDisabledSectionHeading(activity.getResources().getString(R.string.show_phone_contacts), 0);
                cursor = new MergeCursor(new Cursor[]{cursor, sectionHeading});

            }
        }

        return cursor;
    }

    /**
     * Null text becomes "" before the task starts. doInBackground runs query; onPostExecute, on
     * the main thread, redraws the nag rows, adds visible header rows to the count, swaps the
     * cursor into the adapter (CursorAdapter.changeCursor closes the previous one), updates the
     * empty view and applies any pending scroll position. A null cursor, as when there is no
     * activity, leaves the adapter untouched.
     */
    protected void changeCursor(final CursorAdapter adapter, CharSequence s)
    {
        final CharSequence s1 = (s == null) ? "" : s;

        AsyncTask<CharSequence, Void, Cursor> task = new AsyncTask<CharSequence, Void, Cursor>()
        {
            @Override
            protected Cursor doInBackground(CharSequence... params)
            {
                return query(params[0]);
            }

            @Override
            protected void onPostExecute(Cursor cursor)
            {
                showNagViews(prefs);

                if (cursor != null)
                {
                    int rowCount = cursor.getCount();

                    rowCount = restoreHeaders(rowCount);

                    adapter.changeCursor(cursor);
                    handleEmptyView(rowCount);
                    restoreScrollPos();
                }


            }

        };
        task.execute(s1);
    }

    /**
     * For type 1 the connections row, with its badge, is shown only when there are suggestions and
     * adds one to the count; the add-friend entry is always shown and adds two. E.g. 10 rows with
     * suggestions give 13, without give 12. Other types return the count unchanged.
     */
    private int restoreHeaders(int rowCount)
    {

        switch (getFragmentType())
        {
            case 1:

                final int inviteCount = mInviteCountControl.getInviteCount();
                final int suggestionCount = mInviteCountControl.getSuggestionCount();
                if (suggestionCount > 0)
                {
                    rowCount += 1;
                    updateBadge(inviteCount);
                    connectionsView.setVisibility(View.VISIBLE);
                    connectionsLayoutDivider.setVisibility(View.VISIBLE);
                }
                else
                {
                    connectionsView.setVisibility(View.GONE);
                    connectionsLayoutDivider.setVisibility(View.GONE);
                }


                rowCount += 2;
                addFriendView.setVisibility(View.VISIBLE);
                break;
        }

        return rowCount;
    }

    /**
     * Types 1 and 2 keep their header rows visible, so they return at once. For other types zero
     * rows hides the list and shows the type's empty view, e.g. type 3 with 0 rows shows noGroups;
     * a type with no case below only toggles the list.
     */
    protected void handleEmptyView(int rowCount)
    {
        if(getFragmentType() == 1 || getFragmentType() == 2)
        {
            return;
        }

        int show = View.GONE;
        if (rowCount > 0)
        {
            mContactList.setVisibility(View.VISIBLE);
        }
        else
        {
            mContactList.setVisibility(View.GONE);
            show = View.VISIBLE;
        }

        switch (getFragmentType())
        {
            case 3:
                noGroups.setVisibility(show);
                break;
            case 5:
                noGroupMembers.setVisibility(show);
                break;
            case 6:
                noSearch.setVisibility(show);
                break;
            case 4:
                noPhoneContacts.setVisibility(show);
                break;
        }
    }

    /**
     * Same connections-row rules as restoreHeaders without a row count; called from onResume and,
     * when no search is active, from onSuggestionCountChanged.
     */
    protected void updateSuggestionCount(final int inviteCount, final int suggestionCount)
    {

        if (suggestionCount > 0)
        {
            updateBadge(inviteCount);
            connectionsView.setVisibility(View.VISIBLE);
            connectionsLayoutDivider.setVisibility(View.VISIBLE);
        }
        else
        {
            connectionsView.setVisibility(View.GONE);
            connectionsLayoutDivider.setVisibility(View.GONE);
        }
        addFriendView.setVisibility(View.VISIBLE);
    }

    /**
     * The badge icon shows only for a positive invite count. Counts of three or more digits are
     * shown as "99+" at the more_than_99_connections size; e.g. 150 gives "99+", 42 gives "42",
     * and 0 gives empty text with the badge hidden.
     */
    private void updateBadge(int inviteCount)
    {
        ImageView badge = (ImageView) connectionsView.findViewById(R.id.suggestion_badge);
        TextView textView = (TextView) connectionsView.findViewById(R.id.suggestion_count);

        String text = "";
        if (inviteCount > 0)
        {
            badge.setVisibility(View.VISIBLE);
            text = String.valueOf(inviteCount);
        }
        else
        {
            badge.setVisibility(View.GONE);
        }

        // More than 99 connections are displayed as 99+ in a smaller text size
        if (text.length() >= 3)
        {
            text = "99+";

            if (mActivity == null)
            {
                // The dimension is read from the activity's resources, so a detached fragment
                // cannot size the text.
                throw new IllegalStateException("Fragment " + this + " not attached to Activity");
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.more_than_99_connections));
        }
        textView.setText(text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Makes the search and add-contact items visible and re-installs the search listeners each
     * time the menu is prepared, seeding the SearchView with mOldQueryText so a rebuilt menu keeps
     * the current search.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItemActionSettings = menu.findItem(com.fenvevan.android.R.id.action_settings);
        MenuItemCompat.setShowAsAction(menuItemActionSettings, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        if (menu != null)
        {
            MenuItem searchMenuItem = menu.findItem(R.id.action_search);
            searchMenuItem.setVisible(true);

            MenuItem addContact = menu.findItem(R.id.action_add_contact);
            addContact.setVisible(true);
        }

        searchItem = menu.findItem(R.id.action_search);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {

                // Before Honeycomb the search text lives in mFilterText; from Honeycomb on the
                // SearchView is used, and the restored query is submitted (second argument true).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    if (mFilterText != null)
                    {
                        mFilterText.setText(mOldQueryText);
                    }
                }
                else
                {
                    if (mSearchView != null)
                    {
                        mSearchView.setQuery(mOldQueryText, true);
                    }
                }
                return true;  // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                // Collapsing ends the search: it clears the adapter's search term, calls
                // restoreHeaders only for its visibility changes (the count is discarded), forgets
                // the old query and filters with empty text so all rows come back.
                hideSearchHeader();
                if (mAdapter != null)
                {
                    ((BaseContactsCursorAdapter) mAdapter).setSearchTerm("");
                    restoreHeaders(0);
                    mOldQueryText = "";
                    mAdapter.getFilter().filter("");
                }

                return true;  // Return true to collapse action view
            }
        });
        // Get the SearchView from the search MenuItem
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setQuery(mOldQueryText, false);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Runs only when the text actually changed, so re-seeding the view with the same
                // query does not filter again. Non-empty text hides the nag, connections and
                // add-friend rows and shows the search header; empty text reloads through
                // changeCursor, whose completion brings the header rows back.
                if (mAdapter != null && !TextUtils.equals(mOldQueryText, newText))
                {
                    mAdapter.getFilter().filter(newText);

                    hideSearchHeader();

                    if (!TextUtils.isEmpty(newText))
                    {

                        hideNagViews();
                        connectionsView.setVisibility(View.GONE);
                        connectionsLayoutDivider.setVisibility(View.GONE);
                        addFriendView.setVisibility(View.GONE);

                        showSearchHeader();
                    }
                    else
                    {
                        changeCursor(mAdapter, null);
                    }

                    // Stored after both paths run; while this is non-empty, content changes and
                    // suggestion-count changes do not refresh the list or header rows.
                    mOldQueryText = newText;

                    if (mActivity != null && searchText != null)
                    {
                        //Update searchText
                        searchText.setText(String.format(mActivity.getResources().getString(R.string.search_mxit_for_contacts_subtext), newText));
                    }

                    if (mAdapter instanceof BaseContactsCursorAdapter)
                    {
                        ((BaseContactsCursorAdapter) mAdapter).setSearchTerm(newText);
                    }
                }


                return true;
            }
        });
    }

    /**
     * searchHeader is null for fragment types without a search row, so both show and hide check it
     * first.
     */
    protected void showSearchHeader()
    {
        if (searchHeader != null)
        {
            searchHeader.setVisibility(View.VISIBLE);
        }
    }

    protected void hideSearchHeader()
    {
        if (searchHeader != null)
        {
            searchHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the add-contact item is handled here; every other item falls through to the
        // superclass.
        boolean processed = false;
        switch (item.getItemId())
        {
            case R.id.action_add_contact:
                AddFriendFragment.with(mActivity).show();
                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first visible adapter position and the pixel top of the first child, which is
     * negative when that row is partly scrolled off; e.g. position 12 with top -30 is restored by
     * setSelectionFromTop(12, -30). An empty list stores an offset of 0.
     */
    private void saveScrollPos(Bundle outState)
    {
        int position = mContactList.getFirstVisiblePosition();
        outState.putInt(LIST_POSITION_KEY, position);

        View v = mContactList.getChildAt(0);
        int itemTop = 0;

        if (v != null)
        {
            itemTop = v.getTop();
        }
        outState.putInt(ITEM_POSITION_KEY, itemTop);
    }

    /**
     * Copies the saved pair into the scroll fields and applies it at once; the fields stay set, so
     * the next completed load applies them once more before forgetting them.
     */
    protected void restoreScrollPos(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            itemScrollPosition = savedInstanceState.getInt(LIST_POSITION_KEY);
            itemScrollOffset = savedInstanceState.getInt(ITEM_POSITION_KEY);
            mContactList.setSelectionFromTop(itemScrollPosition, itemScrollOffset);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Makes sure mContactList not null
        if (mContactList != null)
        {
            // Once state has been saved, finishing the action mode doesn't pop the back stack
            mPopBackstackOnActionModeFinished = false;
            saveScrollPos(outState);
            // The selection is read through the wrapped adapter, so the list must already hold its
            // adapter; the null check above covers the case where no view was ever created.
            SparseBooleanArrayParcelable selected = getSelectableCursorAdapter().getSelectedIds();
            outState.putBoolean(IN_ACTION_MODE, mActionMode != null);
            outState.putInt(CONTACTS_MODE, mContactsMode);
            outState.putParcelable(SelectableCursorAdapter.SELECTED_IDS_KEY, selected);
        }
    }

    /**
     * Takes effect in the next onCreateView, and in createAdapter while no adapter exists yet; an
     * existing list is not reconfigured.
     */
    public void setMode(int mode)
    {
        this.mContactsMode = mode;
    }

    protected SelectableCursorAdapter getSelectableCursorAdapter()
    {
        return ((SelectableCursorAdapter) getWrappedAdapter());
    }

    /**
     * The list's adapter must be a HeaderViewListAdapter, which ListView uses when header or
     * footer views are present; otherwise this cast throws ClassCastException.
     */
    protected ListAdapter getWrappedAdapter()
    {
        return ((HeaderViewListAdapter) mContactList.getAdapter()).getWrappedAdapter();
    }

    /**
     * Order: scroll, then selection, then mContactsMode (4 when missing), then the action mode,
     * reopened and retitled with the restored selection count only if it was open when state was
     * saved. With no saved state only the null-safe scroll restore runs.
     */
    protected void restoreInstanceState(Bundle savedInstanceState)
    {
        restoreScrollPos(savedInstanceState);
        if (savedInstanceState != null)
        {
            SparseBooleanArrayParcelable selected = savedInstanceState.getParcelable(SelectableCursorAdapter.SELECTED_IDS_KEY);

            if (selected != null)
            {
                getSelectableCursorAdapter().setSelectedItemsIds(selected);
                getSelectableCursorAdapter().notifyDataSetChanged();
            }

            mContactsMode = savedInstanceState.getInt(CONTACTS_MODE, 4);

            boolean inActionMode = savedInstanceState.getBoolean(IN_ACTION_MODE, false);

            if (inActionMode)
            {
                startActionMode((ActionBarActivity) mActivity);
                setActionModeTitle();
            }
            else
            {
                LogUtils.d("sparseArray is null");
            }
        }
    }

    /**
     * Applied once after each load; forgetScrollPos then sets -1 so reloads triggered by content
     * changes leave the user's scroll position alone.
     */
    private void restoreScrollPos()
    {
        if (itemScrollPosition != (-1))
        {
            mContactList.setSelectionFromTop(itemScrollPosition, itemScrollOffset);
            forgetScrollPos();
        }
    }

    private void forgetScrollPos()
    {
        itemScrollPosition = -1;
    }

    /**
     * Records position and offset in fields rather than a bundle so the load started by the next
     * onStart can return to them.
     */
    private void saveScrollPos()
    {
        itemScrollPosition = mContactList.getFirstVisiblePosition();
        View v = mContactList.getChildAt(0);
        itemScrollOffset = v != null ? v.getTop() : 0;
    }

    /**
     * Applied to the adapter and then cleared in the next onCreateView, but only when the fragment
     * is in a selection mode, that is neither 4 nor 5.
     */
    public void setSelectedAddresses(ArrayList<String> selectedAddresses)
    {
        mSelectedAddresses = selectedAddresses;
    }
    /**
     * Invite count changes are ignored here; the badge updates on suggestion changes, on resume
     * and after loads.
     */
    @Override
    public void onInviteCountChanged(int inviteCount)
    {
    }

    @Override
    public void onSuggestionCountChanged(int suggestionCount)
    {
        // Skipped during a search so the connections and add-friend rows hidden by
        // onQueryTextChange stay hidden.
        if (TextUtils.isEmpty(mOldQueryText))
        {
            updateSuggestionCount(mInviteCountControl.getInviteCount(), suggestionCount);
        }

    }

    // Custom ContentObserver
    class ContactsChangeObserver extends ContentObserver
    {
        public ContactsChangeObserver()
        {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            // Reloads only while no search is active, so a content change cannot replace filtered
            // search results with the full list.
            if (TextUtils.isEmpty(mOldQueryText))
            {
                changeCursor(mAdapter, null);
            }
        }
    }

    /**
     * Generic in the fragment type T and the builder type E so subclass builders keep their own
     * type through chained calls; options are written into args under the keys this fragment reads
     * from getArguments().
     */
    public static class Builder<T extends ContactsFragment, E extends ContactsFragment.Builder<T, E>> extends BaseFragment.Builder<T, E>
    {
        public Builder(Context context)
        {
            super(context);

        }

        @Override
        public ContactsFragment getFragment()
        {
            // Subclasses with their own T override this method.
            return new ContactsFragment();
        }

        @Override
        public String getTitle()
        {
            return context.getString(R.string.friends);
        }

        @Override
        public String getSubTitle()
        {
            return "";
        }

        public ContactsFragment.Builder showPhoneContacts(int displayMode)
        {
            // Uses the default phone contacts heading as the section title.
            return showPhoneContacts(displayMode, context.getString(R.string.phone_contacts_heading));
        }

        /**
         * E.g. showPhoneContacts(2, title) makes query include the phone book whatever the account
         * preference; self() is cast to E unchecked.
         */
        public E showPhoneContacts(int displayMode, String sectionTitle)
        {
            args.putInt(EXTRA_PHONE_CONTACTS_DISPLAY_MODE, displayMode);
            args.putString(EXTRA_PHONE_CONTACTS_SECTION_TITLE, sectionTitle);
            return (E) self();
        }

        public ContactsFragment.Builder setSelectionMode(int selectionMode)
        {
            // Returns the raw Builder type, so chaining after this call loses the subclass type E.
            args.putInt(EXTRA_SELECTION_MODE, selectionMode);
            return (ContactsFragment.Builder) self();
        }
    }

    /**
     * Drives the multi-select modes: the menu and the action taken depend on mContactsMode, and
     * ending the mode puts the list back into browsing unless mode 3 leaves the screen.
     */
    class ContactsActionModeCallback implements ActionMode.Callback
    {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Wizard navigation stays hidden for the whole action mode; onDestroyActionMode shows
            // it again only when the arguments ask for it.
            mWizardNavigation.hideWizardNavigation();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.share_in, menu);
            // Modes 1 and 2 get the share action; every other mode gets the add-contacts action.
            if (mContactsMode == 2 || mContactsMode == 1)
            {
                menu.findItem(R.id.action_share_to).setVisible(true);
            }

            else
                menu.findItem(R.id.action_add_contacts).setVisible(true);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Nothing changes in the menu after creation, so false reports it as unchanged.
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            boolean processed = false;
            // The selected addresses are read once before the switch, so both actions act on the
            // same snapshot.
            ArrayList<String> selectedAddresses = getSelectableCursorAdapter().getSelectedAddresses();

            switch (item.getItemId())
            {
                case R.id.action_share_to:

                    // Mode 2 sends mTextToShare and mode 1 sends mImageToShare as a file message
                    // to each selected address; one toast covers all the sends, and the action
                    // mode finishes even with nothing selected.
                    if (selectedAddresses.size() > 0)
                    {
                        for (String address : selectedAddresses)
                        {
                            if (mContactsMode == 2)
                            {
                                mCore.getTransport().sendMessage(address, mTextToShare);
                            }
                            else if (mContactsMode == 1)
                            {
                                mCore.getTransport().sendFileMessage(address, "", mImageToShare);
                            }
                        }
                        Toast.makeText(mActivity, "Sending message", Toast.LENGTH_SHORT).show();
                    }

                    mode.finish();
                    processed = true;
                    break;

                case R.id.action_add_contacts:
                    // In mode 3 the target fragment must implement GetContactsControl and receives
                    // the selected addresses before the action mode finishes; other modes just
                    // finish.
                    if (mContactsMode == 3)
                    {
                        GetContactsControl target = (GetContactsControl) getTargetFragment();
                        target.setAddressess(selectedAddresses);
                        mode.finish();
                        processed = true;
                    }
                    else
                    {
                        mode.finish();
                        processed = true;
                    }
            }

            return processed;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            Bundle args = getArguments();

            // Wizard navigation is shown again only when the arguments carry the show-wizard flag
            // set to true.
            if (args != null && args.getBoolean(BaseFragment.EXTRA_FRAGMENT_SHOW_WIZARD_NAVIGATION, false))
            {
                mWizardNavigation.showWizardNavigation();
            }

            // For fragment type 1, ending the action mode also finishes the hosting activity.
            if(getFragmentType() == 1)
            {
                mActivity.finish();
            }


            // The adapter goes back to mode 4 with no selection, and the list back to single-tap
            // opening with no choice mode.
            if (getWrappedAdapter() instanceof ContactsCursorAdapter)
            {
                ContactsCursorAdapter adapter = ((ContactsCursorAdapter) getWrappedAdapter());
                adapter.setContactsMode(4);
                adapter.removeSelection();
            }
            mContactList.setOnItemClickListener(new ContactListOnItemClickListener(getActionBarActivity(), mContactList, ContactsFragment.this, false));
            mContactList.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mActionMode = null;
            // This filter provider only runs query, without the posted empty-view update installed
            // by onCreateView.
            mAdapter.setFilterQueryProvider(new FilterQueryProvider()
            {
                @Override
                public Cursor runQuery(CharSequence constraint)
                {
                    return query(constraint);
                }
            });
            // Mode 3 returns to the previous screen unless state was already saved; other modes
            // revert to 4 and reload with mFilterText's text when that view exists.
            if (mContactsMode == 3)
            {
                if (mPopBackstackOnActionModeFinished)
                {
                    getFragmentManager().popBackStack();
                }
            }
            else
            {
                mContactsMode = 4;

                if (mFilterText != null)
                {
                    changeCursor(mAdapter, mFilterText.getText().toString());
                }
            }
        }
    }

}
