/*
 * Gives the user three ways to reach new contacts: a free-text search, a phone-contacts list and a
 * tell-a-friend action. The search button hides the keyboard and opens a SearchFragment with the
 * typed text. The phone-contacts entry builds and shows a ConnectionsFragment, and the
 * tell-a-friend view hands its clicks to a TellFriendAction. The private searchMxitId takes a
 * different route: it asks the transport for suggestions and opens a ProfileFragment when exactly
 * one comes back, else the search page. onResume focuses the search field but keeps the soft
 * keyboard hidden.
 */
package com.fenvevan.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.fenvevan.R;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.protocol.packet.MXitSuggestContactsResponse;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.ui.actions.TellFriendAction;
import com.fenvevan.util.InputMethodUtils;

/**
 * Allows users to search for new friends or invite friends.
 */
public class AddFriendFragment extends BaseFragment {

    /**
     * Read when the search button is clicked and given focus in onResume; it is only assigned in
     * onCreateView.
     */
    private EditText mSearchFriendEdit;

    @Override
    protected int getFragmentType() {
        return 8;
    }

    /**
     * Fluent interface for creating a AddFriendFragment
     * @param context the Context
     * @return a AddFriendFragment builder object
     */
    public static Builder<?, ?> with(Context context) {
        // The wildcard return lets callers chain base-builder setters without naming the generic
        // types.
        return new Builder<>(context);
    }

    /**
     * Builder class for creating a AddFriendFragment
     */
    public static class Builder<T extends AddFriendFragment, E extends Builder<T, E>>
            extends BaseFragment.Builder<T, E> {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public AddFriendFragment getFragment() {
            // A fresh instance for each build; the base builder configures it.
            return new AddFriendFragment();
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.add_a_friend);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the root's XML layout parameters are not applied here.
        View view = inflater.inflate(R.layout.add_friend_fragment, null);
        mSearchFriendEdit = (EditText) view.findViewById(R.id.search_friend_edit);

        ImageButton mSearchButton = (ImageButton) view.findViewById(R.id.search_mxit_id);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentActivity activity = mActivity;


                // A click while the fragment has no activity does nothing.
                if (activity != null) {
                    // The keyboard is hidden before the search page opens, so it is not left
                    // covering the results.
                    InputMethodUtils.hideKeyboard(activity);
                    // The text is passed on unchanged, without trimming; an empty field still
                    // opens the search page.
                    String searchText = mSearchFriendEdit.getText().toString();
                    SearchFragment fragment = new SearchFragment();
                    fragment.setSearchTerm(searchText);
                    fragment.show(mActivity);
                }
            }
        });


        // Contacts
        View contacts = view.findViewById(R.id.add_from_phone);
        contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a ConnectionsFragment titled for phone contacts, with selection mode 3
                // and a phone-contacts section of kind 2 headed by the SMS-invite string, and
                // shows it at once.
                ConnectionsFragment.with(mActivity)
                        .setTitle(getString(R.string.phone_contacts))
                        .setSelectionMode(3)
                        .showPhoneContacts(2, getString(R.string.sms_friends_to_join_heading))
                        .show();
            }
        });

        // Tell a friend
        View tellFriend = view.findViewById(R.id.tell_friend);
        // The action is built with the activity held at view-creation time.
        tellFriend.setOnClickListener(new TellFriendAction(mActivity));
        return view;
    }

    /*
     * Searches for the mxitId using the suggest contacts packet.
     * And if one item is found, launches the profile fragment,
     * otherwise shows the search results
     */
    private void searchMxitId(final String searchText) {
        // The request runs asynchronously and yields a future; the search text goes to the
        // transport unchanged, and the result is handled in the listener below.
        final RequestFuture future = mCore.getTransport().suggestContacts(3, searchText, 0, 1);
        future.addListener(new ClientFutureListener() {
            @Override
            public void operationComplete(ClientFuture completedFuture) {
                // A failed request skips the profile branch and falls through to the general
                // search page with the same text.
                if (future.isSucceeded()) {
                    FragmentActivity activity = mActivity;

                    // If the fragment lost its activity while the request ran, a successful result
                    // opens nothing.
                    if (activity == null) {
                        return;
                    }
                    MXitSuggestContactsResponse response = (MXitSuggestContactsResponse) future.getResponse();
                    // Only exactly one suggestion opens a profile: one match opens ProfileFragment
                    // for its user id, while zero or two or more fall through to SearchFragment.
                    if (response.getSuggestions().size() == 1) {
                        MXitSuggestContactsResponse.SuggestionItem item = response.getSuggestions().get(0);
                        ProfileFragment.with(mActivity)
                                .setAddresss(item.getUserId())
                                .show();
                        return;
                    }
                }
                SearchFragment fragment = new SearchFragment();
                fragment.setSearchTerm(searchText);
                fragment.show(mActivity);
            }

            @Override
            public void exceptionCaught(ClientFuture future, Throwable exception) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field takes focus first and the keyboard is then hidden, so the cursor sits in the
        // field without the soft keyboard covering the screen.
        mSearchFriendEdit.requestFocus();
        InputMethodUtils.hideKeyboard(mActivity);
    }
}
