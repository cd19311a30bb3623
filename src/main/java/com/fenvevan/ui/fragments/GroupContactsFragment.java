/*
 * Restricts the inherited profile list to a fixed set of addresses by adding an SQL IN clause to
 * the default selection. The address list is guarded by mutex while it is read and saved, and it
 * is restored from saved state.
 */
package com.fenvevan.ui.fragments;

import android.os.Bundle;

public class GroupContactsFragment extends ProfilesFragment {


    private static String ADDRESS_LIST = "ADDRESS_LIST";

    public GroupContactsFragment() {
        super();
        mContactsMode = 5;
    }

    @Override
    public String getDefaultSelection() {

        // Example: addresses [a, b] produce "<default> AND address IN ( 'a', 'b' )".
        StringBuilder selection = new StringBuilder(super.getDefaultSelection() + " AND address IN ( ");
        synchronized (mutex) {
            if (mAddresses != null && mAddresses.size() > 0) {

                for (int i = 0; i < mAddresses.size(); i++) {
                    if (i > 0)
                        selection.append(", ");
                    // escape quotes so an address cannot break out of the SQL literal
                    selection.append("'" + String.valueOf(mAddresses.get(i)).replace("'", "''") + "'");
                }
            } else {
                // With no addresses, a single placeholder value that no address is expected to
                // equal keeps the IN list non-empty so that no rows match.
                selection.append("'NOTHINGWILLMATCHTHIS'");
            }
        }
        selection.append(" )");

        return selection.toString();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        synchronized (mutex) {
            // Saved under the lock so that the list is not read while it is being replaced
            // elsewhere.
            state.putStringArrayList(ADDRESS_LIST, mAddresses);
        }
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mAddresses = savedInstanceState.getStringArrayList(ADDRESS_LIST);
        }
    }

}
