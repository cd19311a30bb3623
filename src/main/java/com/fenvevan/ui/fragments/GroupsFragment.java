/*
 * Contact list narrowed to group entries: the selection keeps the two listed types and excludes
 * deleted rows. It swaps in a group adapter, sets the action bar title, and replaces the
 * add-contact menu action with an add-group action that opens the create-group screen.
 */
package com.fenvevan.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fenvevan.R;
import com.fenvevan.datamodel.Query;
import com.fenvevan.ui.adapters.GroupsCursorAdapter;
import com.fenvevan.util.LogUtils;

public class GroupsFragment extends ContactsFragment {


    public GroupsFragment() {
        super();
    }

    public static Builder<?, ?> with(Context context) {
        return new Builder<>(context);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    protected String getDefaultSelection() {
        // Combines a type filter on two fixed values with DELETED=0 so that deleted groups are
        // hidden.
        return Query.Contacts.TYPE.toString() + " IN ('27','14') AND " + Query.Contacts.DELETED + "=" + 0;
    }

    @Override
    protected int getFragmentType() {
        return 3;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActionBarActivity().getSupportActionBar().setTitle(mActivity.getString(R.string.groups));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Both menu items must exist in the inflated menu, because the results of findItem are
        // used without a null check.
        MenuItem add = menu.findItem(R.id.action_add_contact);
        add.setVisible(false);

        MenuItem addGroup = menu.findItem(R.id.action_add_group);
        addGroup.setVisible(true);

    }

    /**
     * Only the add-group action is handled here; every other item goes to the parent, and its
     * result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_add_group:
                LogUtils.i("Adding a group");
                addGroup();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void addGroup() {
        // Opens the create-group screen through its builder; this list is not updated here.
        CreateGroupFragment.with(mActivity).show();
    }

    @Override
    protected void createAdapter() {
        // Uses a group adapter in place of the parent's adapter, passing the inherited contacts
        // mode.
        mAdapter = new GroupsCursorAdapter(mActivity, mCore, mContactsMode);
    }


    public static class Builder<T extends GroupsFragment, E extends GroupsFragment.Builder<T, E>> extends ContactsFragment.Builder<T, E> {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public GroupsFragment getFragment() {
            return new GroupsFragment();
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.groups);
        }
    }


}
