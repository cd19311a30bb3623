/*
 * Lists profiles from the profiles table, sorted by name without regard to case. It keeps regular
 * contacts (type 0) that are either in the current account's undeleted contact list with a sub
 * type outside two excluded values, or whose address is in a list supplied by the caller.
 * setAddresses replaces that list and, once an adapter exists, notifies the adapter and fires the
 * observer; addAddresses only appends.
 */
package com.fenvevan.ui.fragments;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;

import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.adapters.ProfilesCursorAdapter;
import com.fenvevan.util.LogUtils;

import java.util.ArrayList;

public class ProfilesFragment extends ContactsFragment
{
   /*
    * Use this variable to specify contact profiles other than the default list you query
    * for by calling @link setAddresses on the Fragment
    *
    */
    protected ArrayList<String> mAddresses;

    public ProfilesFragment()
    {

    }

    public ArrayList<String> getAddresses()
    {
        return mAddresses;
    }

    public void setAddresses( ArrayList<String> addresses)
    {
        mAddresses = addresses;

        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
            mObserver.onChange(true);
            LogUtils.d("notified datachanged");
        }

    }

    /**
     * Unlike setAddresses, sends no change notification; the new addresses take effect on the next
     * query.
     */
    public void addAddresses( ArrayList<String> addresses)
    {
        if(mAddresses == null) mAddresses = new ArrayList<String>();
        mAddresses.addAll(addresses);
    }

    @Override
    protected int getFragmentType()
    {
        return 5;
    }

    @Override
    protected void createAdapter()
    {
        mAdapter = new ProfilesCursorAdapter( getActionBarActivity(), mCore, mContactsMode );
    }

    @Override
    protected String getDefaultSelection()
    {
        StringBuilder sb = new StringBuilder();
        // The subquery keeps profiles linked to undeleted contacts of the current account through
        // a join, and the OR adds the explicit addresses whether or not they are contacts.
        sb.append("contact_type = 0 AND (_id in (select profile_id from contacts join current_account on contacts.account_id = current_account.account_id " +
                "              where " + UserContract.Contacts.qualify("deleted") + "=0 " +
                "              AND sub_type not in (                   83,                   65" +
                ")) OR profiles.address in (");

        if ( mAddresses != null )
        {
            // The first item gets no comma and later ones are prefixed with a comma, e.g. [a, b]
            // gives 'a', 'b'.
            String str = "'%s'";
            for (String s : mAddresses)
            {
                // Escape single quotes so the address stays a plain SQL literal
                sb.append(String.format(str, s == null ? null : s.replace("'", "''")));
                str = ", '%s'";
            }
        }

        // Closes both the IN list and the outer OR group.
        sb.append("))");

        return sb.toString();
    }

    @Override
    public Cursor query( CharSequence constraint )
    {
        String selection;
        Cursor cursor = null;
        FragmentActivity activity = (FragmentActivity) mActivity;
        // Returns null when the fragment is detached or there is no content resolver.
        if ( activity == null ) return null;
        if ( activity.getContentResolver() == null ) return null;
        //Get all profiles sorted by name

        selection = getDefaultSelection();

        // The selection has no bound arguments because the addresses are already written into it
        // as literals.
        cursor = activity.getContentResolver().query(UserContract.Profiles.CONTENT_URI, Query.Profiles.getProjection(),
                selection, null, Query.Profiles.NAME.colName() + " COLLATE NOCASE");
        return cursor;
    }
}
