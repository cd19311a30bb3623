/*
 * Shows the current account's offline error message in a tappable card, or leaves for the contacts
 * list when that account has no login error. onCreateView inflates the card, points its click at
 * LoginActivity and starts loader 0. That loader reads every account row, and onLoadFinished finds
 * the first row whose is_current column is 1. From that row it fills the fields the click handler
 * later sends as extras and sets the message text. When the row's login-error flag is false, it
 * swaps a ContactsFragment into content_frame in its place.
 */
package com.fenvevan.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.api.MxitFragmentTransaction;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.activities.LoginActivity;

/**
 * This fragment checks if the account is in error state,
 * if not it inflates the contacts fragment
 */
public class AccountErrorFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Filled with the current account's offline error text in onLoadFinished; until then it shows
     * whatever the layout defines.
     */
    private TextView errMessage;
    private LinearLayout errorCard;
    /**
     * Set from the current account row in onLoadFinished and read by the card's click handler;
     * until the first load they keep their defaults, 0 and null.
     */
    private long mAccountId;
    private String mMxitId;
    /**
     * Copied from the current row's offline error state; only its false value triggers the switch
     * to ContactsFragment.
     */
    private boolean loginError;

    /**
     * Fluent interface for creating an AccountErrorFragment
     *
     * @param context the Context
     * @return an AccountErrorFragment builder object
     */
    public static Builder<?, ?> with(Context context) {
        return new Builder<>(context);
    }

    /**
     * Builder class for creating an AccountErrorFragment
     */
    public static class Builder<T extends AccountErrorFragment, E extends Builder<T, E>> extends BaseFragment.Builder<T, E> {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public AccountErrorFragment getFragment() {

            // Each call yields a new, unconfigured instance; the base builder applies its settings
            // to it.
            return new AccountErrorFragment();
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.account_error);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the root's XML layout parameters are not applied and the
        // view is not attached here.
        View view = inflater.inflate(R.layout.account_error, null);
        errMessage = (TextView) view.findViewById(R.id.account_error_message);
        errorCard = (LinearLayout) view.findViewById(R.id.account_error_card);
        errorCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Open up login activity
                Intent i = new Intent(mActivity, LoginActivity.class);
                // The extras carry whatever onLoadFinished last stored, plus a fixed loginRetry
                // flag of true.
                i.putExtra("accountId", mAccountId);
                i.putExtra("loginRetry", true);
                i.putExtra("mxitId", mMxitId);
                mActivity.startActivity(i);
            }
        });
        // initLoader reuses an existing loader with id 0 if one is alive, so a recreated view gets
        // the last result again instead of starting a new query.
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    protected int getFragmentType() {
        return 7;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu must already hold action_settings: findItem returns null otherwise and
        // setVisible would throw.
        MenuItem settings = menu.findItem(com.fenvevan.android.R.id.action_settings);
        settings.setVisible(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection, arguments or sort order are given, so every account row comes back; the
        // current one is picked out row by row in onLoadFinished.
        CursorLoader cl = new CursorLoader(mActivity, UserContract.Accounts.CONTENT_URI, Query.Accounts.getProjection(), null, null, null);
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // A result that arrives after the fragment has lost its activity, or a null cursor, is
        // ignored.
        if (mActivity != null && cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Only the value 1 marks the current account; any other value moves on to the
                    // next row.
                    int isCurrent = cursor.getInt(cursor.getColumnIndex("is_current"));
                    if (isCurrent == 1) {
                        mAccountId = Query.Accounts.ID.getInt(cursor);
                        mMxitId = Query.Accounts.MXIT_ID.getString(cursor);
                        loginError = Query.Accounts.OFFLINE_ERROR_STATE.getAccountLoginError(cursor);
                        String err = Query.Accounts.OFFLINE_ERR_MESSAGE.getString(cursor);
                        errMessage.setText(err);
                        if (loginError == false) {
                            // commitAllowingStateLoss lets the replacement go through even if the
                            // activity has already saved its state when the loader delivers.
                            new MxitFragmentTransaction(getFragmentManager().beginTransaction(), mActivity)
                                    .setCustomAnimations(R.anim.slide_in, R.anim.slide_out
                                            , R.anim.slide_pop_in, R.anim.slide_pop_out)
                                    .replace(R.id.content_frame, ContactsFragment.with(mActivity).build())
                                    .commitAllowingStateLoss();
                        }
                        // Stops at the first current row, so any later row also marked current is
                        // ignored; if none matches, the fields and message stay unchanged.
                        break;
                    }
                } while (cursor.moveToNext());
            }


        }
    }

    /**
     * The cursor is never kept in a field, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }
}
