/*
 * Lists contacts with optional invite and suggestion sections, and lets the user accept them as
 * connections. The query step appends each non-empty section, with its own heading cursor, behind
 * the base contact rows in one MergeCursor. Selections made in action mode, or the add-all menu
 * item, are turned into address and nickname pairs and passed to one confirm-and-send method. That
 * method asks the user to confirm, sends one transport request per contact and reports back
 * through OnAddFriendsListener. Addresses of unviewed suggestions are kept across state saves,
 * handed to the adapter and used to sort suggestions.
 */
package com.fenvevan.ui.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.fenvevan.R;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.comms.Transport;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.adapters.ConnectionsCursorAdapter;
import com.fenvevan.ui.datatypes.SparseBooleanArrayParcelable;
import com.fenvevan.ui.fragments.dialog.DialogBuilderLight;
import com.fenvevan.ui.fragments.dialog.InviteViaSmsDialog;
import com.fenvevan.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fragment for viewing and adding connections. Contains suggestions and invites, if configured for each.
 * Suggestions and invites are listed in different formats.
 */
public class ConnectionsFragment extends ContactsFragment {

    /**
     * A display mode of 0 means the section is hidden; onCreateView derives mShowInvites and
     * mShowSuggestions from this rule.
     */
    private int mInvitesDisplayMode;
    private boolean mShowInvites;
    private String mInvitesSectionHeading;
    private int mSuggestionsDisplayMode;
    private boolean mShowSuggestions;
    private String mSuggestionsSectionHeading;

    /**
     * Addresses of suggestion rows whose viewed column was 0 when queried. Entries are only ever
     * added, and a duplicate address collapses into the set. The set feeds the suggestions sort
     * order and the adapter, and it survives state saves.
     */
    private HashSet<String> mNewAddresses = new HashSet<String>();
    /**
     * Bundle key under which onSaveInstanceState stores mNewAddresses and restoreInstanceState
     * reads it back.
     */
    private static final String NEW_ADDRESSES = "newAddresses";

    /**
     * Fragment extras constants.
     */
    protected static final String EXTRA_INVITES_DISPLAY_MODE = "invitesDisplayMode";
    /**
     * These values match the literal keys the Builder writes, so the defaults it sets are what
     * onCreateView reads.
     */
    protected static final String EXTRA_INVITES_SECTION_HEADING = "invitesSectionHeading";
    protected static final String EXTRA_SUGGESTIONS_DISPLAY_MODE = "suggestionsDisplayMode";
    protected static final String EXTRA_SUGGESTIONS_SECTION_HEADING = "suggestionsSectionHeading";

    /**
     * Address and nickname pair, passed unchanged to the transport's subscription calls.
     */
    private static class Contact {
        String address;
        String nickname;

        public Contact(String address, String nickname) {
            this.address = address;
            this.nickname = nickname;
        }
    }

    /**
     * Get the list of selected phone book contacts.
     */
    private ArrayList<InviteViaSmsDialog.PhoneContact> getSelectedPhoneContacts() {
        ArrayList<InviteViaSmsDialog.PhoneContact> contacts = new ArrayList<InviteViaSmsDialog.PhoneContact>();

        Cursor cursor = getSelectableCursorAdapter().getCursor();

        if (cursor != null) {
            SparseBooleanArrayParcelable states = getSelectableCursorAdapter().getSelectedIds();

            // States are indexed by position in the merged cursor. Only selected rows with view
            // type 1 are read here, through the phone book columns, and the row's phone book id is
            // passed along with each contact.
            for (int i = 0; i < cursor.getCount(); i++) {
                if (states.get(i)) {
                    cursor.moveToPosition(i);
                    int viewType = Query.Contacts.VIEW_TYPE.getInt(cursor);
                    if (viewType == 1) {
                        contacts.add(new InviteViaSmsDialog.PhoneContact(Query.PhoneBook.NAME.getString(cursor),
                                Query.PhoneBook.VALUE.getString(cursor), Query.PhoneBook.ID.getLong(cursor)));
                    }
                }
            }
        }

        // Empty when there is no cursor or no selected row has view type 1.
        // addSelectedPhoneContacts then returns without showing a dialog.
        return contacts;
    }

    /**
     * Entry point for building the fragment; the Builder fills the argument bundle that
     * onCreateView reads back.
     */
    public static Builder<?, ?> with(Context context) {
        return new Builder<>(context);
    }

    /**
     * Builder for the connections fragment. Used to pass arguments to the fragment upon creation. Extending builders
     * can add their own arguments.
     */
    public static class Builder<T extends ConnectionsFragment, E extends Builder<T, E>> extends
            ContactsFragment.Builder<T, E> {

        /**
         * Default headings are stored first, so the shorter showSuggestions and showInvites
         * overloads can read them back from args.
         */
        public Builder(Context context) {
            super(context);
            args.putString("suggestionsSectionHeading", context.getString(R.string.suggestions_section_heading));
            args.putString("invitesSectionHeading", context.getString(R.string.invites_section_heading));
        }

        /**
         * Displays friend suggestions in the bottom section of the list view. Similar to showInvites but providing
         * different display options.
         */
        public Builder showSuggestions() {
            // Uses display mode 2 with the default heading. Any non-zero mode turns the section
            // on.
            return showSuggestions(2);
        }

        /**
         * Displays friend suggestions in the bottom section of the list view. Similar to showInvites but providing
         * different display options.
         */
        public Builder showSuggestions(int displayMode) {
            return showSuggestions(displayMode, args.getString("suggestionsSectionHeading"));
        }

        /**
         * Displays friend suggestions in the bottom section of the list view. Similar to showInvites but providing
         * different display options.
         */
        public E showSuggestions(int displayMode, String sectionHeading) {
            // Passing displayMode 0 stores a mode that onCreateView treats as hidden.
            args.putInt("suggestionsDisplayMode", displayMode);
            args.putString("suggestionsSectionHeading", sectionHeading);
            // Unchecked cast to the subclass type, so extending builders can keep chaining their
            // own setters.
            return (E) self();
        }

        /**
         * Displays friend invites in the list view with a section heading above.
         */
        public Builder showInvites() {
            return showInvites(2);
        }

        /**
         * Displays friend invites in the list view with a section heading above.
         */
        public Builder showInvites(int displayMode) {
            return showInvites(displayMode, args.getString("invitesSectionHeading"));
        }

        /**
         * Displays friend invites in the list view with a section heading above.
         */
        public E showInvites(int displayMode, String sectionHeading) {
            // As with suggestions, a displayMode of 0 leaves the invites section hidden.
            args.putInt("invitesDisplayMode", displayMode);
            args.putString("invitesSectionHeading", sectionHeading);
            return (E) self();
        }

        @Override
        public ConnectionsFragment getFragment() {
            return new ConnectionsFragment();
        }
    }

    /**
     * Action-mode callback whose add-contacts action first sends the selected phone-book rows to
     * the SMS invite dialog, then offers the selected suggestions for confirmation. Both dialogs
     * can therefore appear from one tap.
     */
    class ConnectionsModeCallback extends ContactsFragment.ContactsActionModeCallback {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;

            // With no activity there is nowhere to show either dialog, so the action is reported
            // as unhandled.
            if (mActivity == null) {
                return handled;
            }

            switch (item.getItemId()) {
                case R.id.action_add_contacts:
                    addSelectedPhoneContacts(mode);
                    addSelectedSuggestions(mode);
                    handled = true;
                    break;
            }
            return handled;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Restoring before the adapter is set means the adapter is handed the restored set, not
        // the empty one created with the field.
        restoreInstanceState(savedInstanceState);
        ((ConnectionsCursorAdapter) mAdapter).setNewAddresses(mNewAddresses);

        Bundle args = getArguments();
        if (args != null) {
            mSuggestionsDisplayMode = args.getInt(EXTRA_SUGGESTIONS_DISPLAY_MODE, 0);
            mSuggestionsSectionHeading = args.getString(EXTRA_SUGGESTIONS_SECTION_HEADING);
            mShowSuggestions = mSuggestionsDisplayMode != 0;
            mInvitesDisplayMode = args.getInt(EXTRA_INVITES_DISPLAY_MODE, 0);
            mInvitesSectionHeading = args.getString(EXTRA_INVITES_SECTION_HEADING);
            mShowInvites = mInvitesDisplayMode != 0;

            // Without arguments, mContactsMode keeps its earlier value; with arguments it falls
            // back to 4 when no selection mode was given.
            mContactsMode = args.getInt("selectionMode", 4);
        }
        // In mode 3 the connections callback is installed at once; other modes get it only after a
        // long press.
        if (mContactsMode == 3) {
            mActionModeCallback = new ConnectionsModeCallback();
        }

        // A long press switches the list into multiple choice, starts the action mode and makes
        // later taps toggle a row's checked state.
        mContactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mActionModeCallback = new ConnectionsModeCallback();
                startActionMode(getActionBarActivity());
                mContactList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onListItemCheck(position);
                        // Redraws the rows so the changed check state is shown.
                        mAdapter.notifyDataSetChanged();
                    }
                });
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
        return v;
    }

    @Override
    protected int getFragmentType() {
        return 4;
    }

    /**
     * Mark all suggestions as viewed. Done on exiting the list view.
     */
    private void markAllSuggestionsViewed() {
        // Sets viewed to 1 on every row with sub_type 83, the same rows query() loads as
        // suggestions. A later query therefore records none of them as new, although addresses
        // already in mNewAddresses remain.
        ContentValues cv = new ContentValues();
        cv.put("viewed", 1);
        mActivity.getContentResolver().update(UserContract.Contacts.CONTENT_URI, cv,
                "sub_type=?", new String[]{String.valueOf(83)});
    }

    @Override
    protected String getDefaultSelection() {
        return "'NOTHINGWILLMATCHTHIS'";
    }

    @Override
    protected Cursor query(CharSequence constraint) {
        // The base rows come first. Each enabled, non-empty section is merged after them, invites
        // before suggestions. The merged positions are the ones the selection states index.
        Cursor cursor = super.query(constraint);

        if (mShowInvites) {
            Cursor invitesCursor = queryContacts(constraint, "sub_type=65",
                    UserContract.Contacts.SORT);
            if (invitesCursor != null && invitesCursor.getCount() != 0) {
                Cursor dividerCursor = addSectionHeading(mInvitesSectionHeading, mInvitesDisplayMode);
                cursor = new MergeCursor(new Cursor[]{cursor, dividerCursor, invitesCursor});
            } else if (invitesCursor != null) {
                // An empty invites cursor is closed here because it is not merged and nothing else
                // holds it.
                invitesCursor.close();
            }
        }

        if (mShowSuggestions) {
            String selection = "sub_type=83";
            // The sort string is built from mNewAddresses before this query records new addresses.
            // Addresses found now affect the order only on the next query.
            Cursor suggestionsCursor = queryContacts(constraint, selection,
                    UserContract.Contacts.getConnectionsSortString(mNewAddresses));
            if (suggestionsCursor != null && suggestionsCursor.getCount() != 0) {
                recordNewAddresses(suggestionsCursor);
                Cursor dividerCursor = addSectionHeading(mSuggestionsSectionHeading, mSuggestionsDisplayMode);
                cursor = new MergeCursor(new Cursor[]{cursor, dividerCursor, suggestionsCursor});
            } else if (suggestionsCursor != null) {
                // An empty suggestions cursor is closed because it is not merged.
                suggestionsCursor.close();
            }
        }

        return cursor;
    }

    private void recordNewAddresses(Cursor cursor) {
        // Rewinds before scanning and again afterwards, so the merged cursor later reads this
        // cursor from its first row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            int viewed = Query.Contacts.VIEWED.getInt(cursor);
            if (viewed == 0) {
                mNewAddresses.add(Query.Contacts.ADDRESS.getString(cursor));
            }
        }
        cursor.moveToPosition(-1);
    }

    @Override
    protected void createAdapter() {
        // The adapter is given mContactsMode, so it must be created after the mode is known.
        mAdapter = new ConnectionsCursorAdapter(getActionBarActivity(), mCore, mContactsMode);
    }

    /**
     * Left empty, so invite and suggestion counts passed here are ignored by this fragment.
     */
    @Override
    protected void updateSuggestionCount(int numInvites, int numSuggestions) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Only hides or shows these items, and never hides add-all, so its visibility otherwise
        // stays as the menu resource or base class set it.
        menu.findItem(R.id.action_add_contact).setVisible(false);
        // Add-all is offered only when suggestions are listed and the fragment is not in mode 3.
        if (mShowSuggestions && mContactsMode != 3) {
            menu.findItem(R.id.action_add_all_connections).setVisible(true);
        }
    }

    private void addSelectedPhoneContacts(final ActionMode mode) {
        ArrayList<InviteViaSmsDialog.PhoneContact> contacts = getSelectedPhoneContacts();
        if (contacts.size() == 0) {
            return;
        }

        // The dialog's positive button ends the action mode. Dismissing the dialog any other way
        // leaves the mode open.
        InviteViaSmsDialog.newInstance(contacts).setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mode.finish();
            }
        }).show(mActivity.getSupportFragmentManager(), "invite contacts");
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle args = getArguments();
        // The activity is notified only when the arguments ask for it. If it does not implement
        // OnAttachListener, the cast fails, the exception is printed and no notification is sent.
        if (args.getBoolean(EXTRA_FRAGMENT_HAS_ONATTACH_LISTENER)) {
            try {
                BaseFragment.OnAttachListener listener = (BaseFragment.OnAttachListener) mActivity;
                listener.onAttachEvent();
            } catch (Exception e) {
                e.printStackTrace();
                //this means the parent activity does not implement the listener as required
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Runs before the base teardown, so suggestions are marked viewed each time this view is
        // destroyed.
        markAllSuggestionsViewed();
        super.onDestroyView();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is stored for an empty set. restoreInstanceState then finds no key and keeps its
		// current set.
		if (mNewAddresses != null && !mNewAddresses.isEmpty()) {
			String[] array = new String[mNewAddresses.size()];
			mNewAddresses.toArray(array);
			outState.putStringArrayList(NEW_ADDRESSES, new ArrayList<String>(Arrays.asList(array)));
		}
	}

	@Override
	protected void restoreInstanceState(Bundle savedState) {
		if (savedState == null) return;
		if (savedState.containsKey(NEW_ADDRESSES)) {
			ArrayList<String> set = savedState.getStringArrayList(NEW_ADDRESSES);
			// Replaces the field with a new set object, which is why onCreateView hands the set to
			// the adapter only after restoring.
			mNewAddresses = new HashSet<String>(set);
		}
	}

    /**
     * Accepts selected suggestions as friends. Launches a dialog to confirm this action.
     */
    private void addSelectedSuggestions(final ActionMode mode) {
        try {
            // Only suggestions are collected here; the invites list passed on below stays empty,
            // so only subscription requests are sent.
            final ArrayList<Contact> suggested = new ArrayList<Contact>();

            Cursor cursor = getSelectableCursorAdapter().getCursor();

            if (cursor != null) {
                SparseBooleanArrayParcelable states = getSelectableCursorAdapter().getSelectedIds();

                for (int i = 0; i < cursor.getCount(); i++) {
                    if (states.get(i)) {
                        cursor.moveToPosition(i);
                        int viewType = Query.Contacts.VIEW_TYPE.getInt(cursor);
                        // Selected rows are kept only when their view type is 0 and their sub_type
                        // is 83. The nickname comes from DISPLAY_NAME, not NAME as in
                        // addAllConnections.
                        if (viewType == 0) {
                            final int subType = Query.Contacts.SUB_TYPE.getInt(cursor);
                            switch (subType) {
                                case 83:
                                    suggested.add(new Contact(
                                            Query.Contacts.ADDRESS.getString(cursor),
                                            Query.Contacts.DISPLAY_NAME.getString(cursor)
                                    ));
                                    break;
                            }
                            // leaves the cursor past the last row; the next row is selected by position
                            while (cursor.moveToNext()) ;
                        }
                    }
                }

                ArrayList<Contact> invites = new ArrayList<Contact>();
                acceptAndAddMxitFriends(invites, suggested, new OnAddFriendsListener() {
                    @Override
                    public void onAdded(int numConnectionsAdded) {
                        if (numConnectionsAdded != 0) {
                            mode.finish();
                        }
                    }

                    @Override
                    public void onCompleted(int successful, int failed) {
                        // noop
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while reading the cursor or showing the dialog is logged and nothing is
            // sent.
            LogUtils.e(e);
        }
    }

    /**
     * Prompts the user for acceptance of all MXit connections.
     */
    private void addAllConnections() {
    	// Kept in a local so popBackStack below acts on the activity captured when add-all was
    	// chosen.
    	final FragmentActivity activity = mActivity;
        if (activity != null) {
            try {
                ArrayList<Contact> invites = new ArrayList<Contact>();
                ArrayList<Contact> suggested = new ArrayList<Contact>();

                Cursor cursor = mAdapter.getCursor();
                if (cursor != null) {
                    // Walks every row in the adapter, ignoring selection. Rows with view type 0
                    // are sorted by sub_type: 83 goes to suggestions, named from NAME, and 65 goes
                    // to invites, named from DISPLAY_NAME. Any other sub_type is skipped.
                    if (cursor.moveToFirst()) {
                        do {
                            int viewType = Query.Contacts.VIEW_TYPE.getInt(cursor);
                            if (viewType == 0) {
                                final int subType = Query.Contacts.SUB_TYPE.getInt(cursor);
                                switch (subType) {
                                    case 83:
                                        suggested.add(new Contact(
                                                Query.Contacts.ADDRESS.getString(cursor),
                                                Query.Contacts.NAME.getString(cursor)
                                        ));
                                        break;
                                    case 65:
                                        invites.add(new Contact(
                                                Query.Contacts.ADDRESS.getString(cursor),
                                                Query.Contacts.DISPLAY_NAME.getString(cursor)
                                        ));
                                        break;
                                }
                            }
                        } while (cursor.moveToNext());
                    }

                    acceptAndAddMxitFriends(invites, suggested, new OnAddFriendsListener() {
                        @Override
                        public void onAdded(int result) {
                            // A result of 0 comes immediately when no row qualified, with no
                            // dialog shown. A non-zero result follows confirmation and closes this
                            // screen.
                            if (result == 0) {
                                Toast.makeText(mActivity, mActivity.getString(R.string.no_connections_to_add), Toast.LENGTH_LONG).show();
                            } else {
                            	activity.getSupportFragmentManager().popBackStack();
                            }
                        }

                        @Override
                        public void onCompleted(int successful, int failed) {
                            // noop
                        }
                    });
                }
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }
    }

    /**
     * onAdded fires once with the number of requests sent, or 0 when there was nothing to send.
     * onCompleted fires after every request has reported completion.
     */
    interface OnAddFriendsListener {
        void onAdded(int numAdded);

        void onCompleted(int successful, int failed);
    }

    /**
     * Asks for confirmation, then accepts the invites and sends subscription requests for the suggestions.
     */
    private void acceptAndAddMxitFriends(final ArrayList<Contact> invites, final ArrayList<Contact> suggestions,
            final OnAddFriendsListener listener) {
        // With 2 invites and 3 suggestions this is 5. The count is shown in the confirmation
        // message and also seeds the completion counter.
        final int numConnections = invites.size() + suggestions.size();
        if (numConnections == 0) {
            // With nothing to add, both callbacks fire at once and no dialog is shown.
            listener.onAdded(0);
            listener.onCompleted(0, 0);
        } else {
            new DialogBuilderLight(mActivity)
                    .setTitle(mActivity.getString(R.string.connect_to_friends))
                    .setMessage(mActivity.getString(R.string.add_n_connections, numConnections))
                    .setCancelable(true)
                    .setNegativeButton(com.fenvevan.android.R.string.no, null)
                    .setPositiveButton(com.fenvevan.android.R.string.yes, new DialogInterface.OnClickListener() {

                        // Atomic counters are used so updates from completion callbacks are not
                        // lost if they run on different threads.
                        final AtomicInteger connections = new AtomicInteger(numConnections);
                        final AtomicInteger failedConnections = new AtomicInteger(0);

                        // Counts down once per finished request. With 5 requests, one of them
                        // failed, the fifth completion shows the failure toast and calls
                        // onCompleted with 4 successful and 1 failed.
                        protected void completed(RequestFuture future) {
                            if (future.isFailed()) {
                                failedConnections.incrementAndGet();
                            }
                            if (connections.decrementAndGet() == 0) {
                                if (failedConnections.get() > 0) {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.add_friends_failed), Toast.LENGTH_LONG).show();
                                }
                                listener.onCompleted(numConnections - failedConnections.get(), failedConnections.get());
                            }
                        };

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                Toast.makeText(mActivity, mActivity.getString(R.string.adding_friends), Toast.LENGTH_LONG).show();
                                Transport transport = mCore.getTransport();
                                for (Contact contact : invites) {
                                    // Invites are answered with allowSubscription; each future's
                                    // completion feeds the shared countdown.
                                    ClientFuture future = transport.allowSubscription(contact.address, contact.nickname);
                                    future.addListener(new ClientFutureListener() {
                                        @Override
                                        public void operationComplete(ClientFuture future) {
                                            completed((RequestFuture) future);
                                        }

                                        @Override
                                        public void exceptionCaught(ClientFuture future, Throwable ex) {
                                            // noop
                                        }
                                    });
                                }

                                for (Contact contact : suggestions) {
                                    // Suggestions get a new subscription request carrying the
                                    // default invite message.
                                    ClientFuture future = transport.addSubscription(contact.address, contact.nickname, 0,
                                            mActivity.getString(R.string.default_invite_msg), true);
                                    future.addListener(new ClientFutureListener() {
                                        @Override
                                        public void operationComplete(ClientFuture future) {
                                            completed((RequestFuture) future);
                                        }

                                        @Override
                                        public void exceptionCaught(ClientFuture future, Throwable ex) {
                                            // noop
                                        }
                                    });
                                }
                                // Reported as soon as all requests have been sent, before any of
                                // them completes.
                                listener.onAdded(numConnections);
                            } catch (Exception e) {
                                LogUtils.e(e);
                            }
                        }
                    }).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_add_all_connections:
                addAllConnections();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
