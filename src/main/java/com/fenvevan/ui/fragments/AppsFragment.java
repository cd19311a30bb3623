package com.fenvevan.ui.fragments;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.fenvevan.R;
import com.fenvevan.datamodel.Query;
import com.fenvevan.ui.fragments.dialog.AddContactDialog;
import com.fenvevan.util.LogUtils;

/**
 * Fragment to display a list of all installed Mxit apps
 */
public class AppsFragment extends ContactsFragment {

    /**
     * Fluent interface for creating an AppsFragment
     *
     * @param context the Context
     * @return an AppsFragment builder object
     */
    public static Builder<?, ?> with(Context context) {
        return new Builder<>(context);
    }

    @Override
    protected int getFragmentType() {
        return 2;
    }

    /**
     * Builder class for creating an AppsFragment
     */
    public static class Builder<T extends AppsFragment, E extends Builder<T, E>>
            extends ContactsFragment.Builder<T, E> {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public AppsFragment getFragment() {
            return new AppsFragment();
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.add_a_friend);
        }
    }

    @Override
    protected String getDefaultSelection() {
        // Narrows the inherited contacts query to the listed contact types and excludes the two
        // sub_type values. The values are SQL literals in the selection string.
        return Query.Contacts.TYPE + " IN ('8','12','13','9') AND sub_type NOT IN(65,83)";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the action bar shows the apps title whatever the builder's
        // getTitle returned.
        getActionBarActivity().getSupportActionBar().setTitle(mActivity.getString(R.string.apps));
    }

    //show/hide menu items for the apps tab (hide add contact and show add app)
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.action_add_contact);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }

        MenuItem addApp = menu.findItem(R.id.action_add_app);
        if (addApp != null) {
            addApp.setVisible(true);
        }
    }

    /**
     * Handle Menu item actions
     *
     * @param item the selected menu item
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_add_app is handled here. Every other item goes to ContactsFragment, and its
        // result is returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_add_app:
                LogUtils.i("Adding an app");
                addApp();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /*
     * Launch the AddContactDialog which has been reused for adding apps
     */
    private void addApp() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        AddContactDialog acd = AddContactDialog.newInstance("", "");
        // Adding to the back stack lets Back dismiss the dialog by popping the transaction. show()
        // commits ft.
        ft.addToBackStack(null);

        acd.setShowsDialog(true);
        acd.show(ft, "addContact");
    }
}
