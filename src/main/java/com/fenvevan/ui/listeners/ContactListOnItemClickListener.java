/*
 * Handles a tap on a row of a contact or recents list by reading that row's cursor and choosing an
 * action from its columns. The flag given at construction selects whether name, address, type,
 * flags and sub type are read through the Recents or the Contacts column definitions. Rows of view
 * type 1 open an SMS invite dialog and view type 2 does nothing. Any other row opens a profile, a
 * popup menu of contact actions or a message screen, according to its sub type. Menu actions work
 * through the fragment's transport, and through the content resolver for removal.
 */
package com.fenvevan.ui.listeners;

import android.database.Cursor;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenvevan.R;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.fragments.BaseFragment;
import com.fenvevan.ui.fragments.MessageFragment;
import com.fenvevan.ui.fragments.ProfileFragment;
import com.fenvevan.ui.fragments.dialog.AddContactDialog;
import com.fenvevan.ui.fragments.dialog.InviteViaSmsDialog;
import com.fenvevan.ui.fragments.dialog.RejectInviteDialog;
import com.fenvevan.util.HapticUtils;
import com.fenvevan.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.mariotaku.popupmenu.PopupMenu;

public class ContactListOnItemClickListener implements AdapterView.OnItemClickListener 
{
    private ActionBarActivity mActivity;
    /**
     * Supplies the transport that the popup menu actions call.
     */
    private BaseFragment mFragment;
    private ListView mListView;
    /**
     * True reads name, address, type, flags and sub type through the Recents columns instead of
     * the Contacts columns.
     */
    private boolean mIsRecents;


    public ContactListOnItemClickListener(ActionBarActivity activity, ListView listView, BaseFragment chatListFragment, boolean isRecents){
        mIsRecents = false;
        this.mFragment = chatListFragment;
        this.mActivity = activity;
        this.mListView = listView;
        this.mIsRecents = isRecents;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            LogUtils.d("Position Clicked: " + position);
            // The list item is cast to a Cursor, so the list must be backed by cursor rows. A
            // failed cast or column read ends in the catch below.
            Cursor allRecentsCursor = (Cursor)mListView.getItemAtPosition(position);

            String alias = null;

            if (mIsRecents)
                alias = Query.Recents.NAME.getString(allRecentsCursor);
            else
                alias = Query.Contacts.NAME.getString(allRecentsCursor);

            HapticUtils.performHapticFeedback(view);

            // View type is read through the Contacts column definition in both modes.
            int viewType = Query.Contacts.VIEW_TYPE.getInt(allRecentsCursor);

            if(viewType == 1) {
                // For view type 1, the phone number and id come from phone-book columns of the
                // same cursor.
                String phoneNumber = Query.PhoneBook.VALUE.getString(allRecentsCursor);

                long contactId = Query.PhoneBook.ID.getLong(allRecentsCursor);


                InviteViaSmsDialog.newInstance(contactId, alias, phoneNumber)
                        .show(mActivity.getSupportFragmentManager(), "invite contact");
            }
            else if(viewType == 2) {
                // nothing to do for this view type

            }
            else {
                String address;

                // Get the address
                if(mIsRecents) {
                    address = Query.Recents.ADDRESS.getString(allRecentsCursor);
                }
                else {
                    address = Query.Contacts.ADDRESS.getString(allRecentsCursor);
                }

                int contactType;
                // Get the Contact Type
                if (mIsRecents) {
                    contactType = Query.Recents.TYPE.getInt(allRecentsCursor);
                } else {
                    contactType = Query.Contacts.TYPE.getInt(allRecentsCursor);
                }

                // Get the contact flags
                long contactFlags;
                if (mIsRecents) {
                    contactFlags = Query.Recents.CONTACT_FLAGS.getLong(allRecentsCursor);
                } else {
                    contactFlags = Query.Contacts.CONTACT_FLAGS.getLong(allRecentsCursor);
                }

                // Get subType
                int subType;
                if (mIsRecents){
                    subType = Query.Recents.SUB_TYPE.getInt(allRecentsCursor);
                }else{
                    subType = Query.Contacts.SUB_TYPE.getInt(allRecentsCursor);
                }

                // The message fragment is built before the sub type is checked, but it is shown
                // only when the sub type is neither 83 nor a key of the menu map.
                final MessageFragment fragment = (MessageFragment) MessageFragment.with(mActivity)
                        .setAddress(address)
                        .setContactType(contactType)
                        .setContactFlags(contactFlags)
                        .setSubType(subType)
                        .build();

                // Maps a sub type to the menu resource to inflate. All three keys map to
                // R.menu.rejected.
                final Map<Integer, Integer> types = new HashMap<Integer, Integer>();

                types.put(80, R.menu.rejected);
                types.put(82, R.menu.rejected);
                types.put(68,R.menu.rejected);

                // Sub type 83 opens the profile. For example, sub type 82 is a map key and shows
                // the popup, while a sub type of 5 falls to the last branch and opens the message
                // fragment.
                if (subType == 83){
                    ProfileFragment.with(mActivity).setAddresss(address).show();
                }else if(types.containsKey(subType)) {
                    //Inflate Children menu
                    final String contactAddress = address;
                    final String contactAlias = alias;


                    // The popup is anchored to the row's contact_menu view.
                    PopupMenu popup = new PopupMenu(mActivity, view.findViewById(R.id.contact_menu));
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(types.get(subType), popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(android.view.MenuItem item) {

                            switch(item.getItemId()){

                                case R.id.action_remove_contact:

                                    // Deletes the stored contact for this address under the
                                    // current account id, then asks the transport to remove the
                                    // contact as well.
                                    PreferencesFragment preference = PreferencesFragment.getInstance(mActivity);
                                    mActivity.getContentResolver().delete(UserContract.Contacts.uriByAddress(contactAddress, 
                                    preference.getAccountId()), null, null);
                                    mFragment.getTransport().removeContact(contactAddress);
                                    return true;

                                case R.id.action_invite:
                                case R.id.action_invite_again:

                                    // Both invite actions open the add-contact dialog, prefilled
                                    // with the row's address and alias.
                                    AddContactDialog acd = AddContactDialog.newInstance(contactAddress, contactAlias);
                                    acd.show(mActivity.getSupportFragmentManager(), "addContact");
                                    return true;

                                case R.id.action_accept_invite:

                                    // Accepting goes straight to the transport, with no dialog.
                                    mFragment.getTransport().allowSubscription(contactAddress, contactAlias);
                                    return true;

                                case R.id.action_decline_invite:

                                    // Declining opens a dialog that is given the address and the
                                    // transport.
                                    RejectInviteDialog.builder()
                                            .setAddress(contactAddress)
                                            .setTransport(mFragment.getTransport())
                                            .build()
                                            .show(mActivity.getSupportFragmentManager(), "ReasonDialog");
                                    return true;

                                default:
                                    // Unknown items return false, which reports them as unhandled.
                                    return false;
                            }
                        }
                    });
                    popup.show();
                }
                else {
                    fragment.show(mActivity);
                }
            }
        } catch (Exception e) {
            // Any exception on this click path, including during dialog or menu setup, is logged
            // here and the tap ends without further action.
            LogUtils.e("Invalid cursor", e);
        }
    }
}
