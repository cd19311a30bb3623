/*
 * Collects a group name, topic and member addresses, then creates the group on the server in two
 * steps. The create button validates the form, then sends a createGroup request. When that
 * succeeds, it adds the chosen members to the returned group id. Once both succeed, it leaves this
 * screen and opens a message screen for the new group. Members are picked on a separate profiles
 * screen that receives this fragment as its target. The result comes back through setAddressess,
 * which also passes the list to an embedded child fragment that shows the members. The selected
 * addresses survive recreation through the saved instance state.
 */
package com.fenvevan.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenvevan.R;
import com.fenvevan.api.MxitFragmentTransaction;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.socket.packet.groupchat.AddGroupMembers;
import com.fenvevan.client.socket.packet.groupchat.AddGroupMembersResponse;
import com.fenvevan.client.socket.packet.groupchat.CreateGroup;
import com.fenvevan.client.socket.packet.groupchat.CreateGroupResponse;
import com.fenvevan.comms.future.GenericFuture;
import com.fenvevan.ui.datatypes.GetContactsControl;
import com.fenvevan.util.LogUtils;

import java.util.ArrayList;

public class CreateGroupFragment extends BaseFragment implements GetContactsControl {

    private static String SELECTED_ADDRESSES = "SELECTED_ADDRESSES";
    protected Button mCreateGroup;
    protected ImageView mGroupAvatar;
    protected EditText mGroupName;
    protected EditText mGroupTopic;

    /**
     * Null until members are chosen or restored; validation treats null and empty the same way.
     */
    protected ArrayList<String> mAddresses;

    /**
     * Child fragment that lists the chosen members; setAddressess forwards to it, so it must exist
     * before that call.
     */
    protected GroupContactsFragment gcf;

    private ProgressBar mProgressBar;

    /**
     * Returns a raw Builder whose build() yields a new CreateGroupFragment.
     */
    public static Builder<?, ?> with(Context classContext) {
        return new Builder(classContext);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActionBarActivity().getSupportActionBar().setTitle(mActivity.getString(R.string.create_new_group));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (savedInstanceState != null) {
            // Restored before the view is built, so validation and the member picker see the
            // earlier selection.
            mAddresses = savedInstanceState.getStringArrayList(SELECTED_ADDRESSES);

        }

        // Pans the window instead of resizing it, so the focused text field stays in view above
        // the keyboard.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.create_group, null);

        mCreateGroup = (Button) v.findViewById(R.id.create_group);
        mGroupAvatar = (ImageView) v.findViewById(R.id.group_avatar);
        mGroupName = (EditText) v.findViewById(R.id.group_name);
        mGroupTopic = (EditText) v.findViewById(R.id.group_topic);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_new_profile);

        mCreateGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkGroupDetailsOK()) {

                    // Disables the button while the requests run so a second tap cannot send a
                    // second createGroup; showFailure turns it back on.
                    mCreateGroup.setEnabled(false);
                    mProgressBar.setVisibility(View.VISIBLE);

                    //create group
                    final GenericFuture<CreateGroup, CreateGroupResponse, Integer> cgr = getTransport()
                            .createGroup(String.valueOf(mGroupName.getText()), String.valueOf(mGroupTopic.getText()));

                    // Success and exception paths of the create request both end in either the
                    // member request or showFailure.
                    cgr.addListener(new ClientFutureListener() {
                        @Override
                        public void operationComplete(ClientFuture clientFuture) {

                            if(cgr.isSucceeded()) {

                                // Uses the group id from the create response. The member list is
                                // the field at the time this callback runs, not at the time of the
                                // click.
                                final GenericFuture<AddGroupMembers, AddGroupMembersResponse, Integer> agmr = getTransport()
                                        .addGroupMembers(cgr.getResponse().getGroupId(), mAddresses);                                 //will return an AddGroupMembersResponse

                                agmr.addListener(new ClientFutureListener() {
                                    @Override
                                    public void operationComplete(ClientFuture clientFuture) {

                                        if(agmr.isSucceeded()) {
                                            // Builds the chat for the new group: its address is
                                            // the returned group id, with fixed contact type,
                                            // subtype and flags.
                                            MessageFragment fragment = (MessageFragment) MessageFragment.with(mActivity)
                                                    .setAddress(cgr.getResponse().getGroupId())
                                                    .setContactType(27)
                                                    .setSubType(66)
                                                            //:TODO Remove these flags, replace with something better and or leave it empty.
                                                    .setContactFlags(2990295482368L)
                                                    .build();

                                            /** Pop ourself off the back stack */
                                            getFragmentManager().popBackStack();

                                            // Opens the group chat in the main content frame under
                                            // the back-stack name "messageFragment".
                                            MxitFragmentTransaction ft = new MxitFragmentTransaction(getFragmentManager().beginTransaction(), mActivity);

                                            ft.replace(R.id.content_frame, fragment, "messageFragment").addToBackStack("messageFragment").commit();

                                        } else {
                                            showFailure();
                                        }

                                    }

                                    @Override
                                    public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {

                                    }
                                });

                            } else {
                                showFailure();
                            }
                        }

                        @Override
                        public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {
                            showFailure();
                        }
                    });

                }
            }
        });

        // Looks up an existing child first, so a recreated view reuses the member list fragment
        // instead of adding a second one.
        gcf = (GroupContactsFragment) getChildFragmentManager().findFragmentById(R.id.group_member_fragment);
        if (gcf == null) {
            gcf = new GroupContactsFragment();
            MxitFragmentTransaction ft = new MxitFragmentTransaction(getChildFragmentManager().beginTransaction(), mActivity);
            ft.replace(R.id.group_member_fragment, gcf).commit();
        }


        return v;
    }


    /**
     * The group's callbacks run on the connection's thread, so the error, the re-enabled button
     * and the hidden progress go to the UI thread.
     */
    private void showFailure() {
        // Posting to the button's view moves this work onto the UI thread.
        mCreateGroup.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mCreateGroup.getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                mCreateGroup.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A group needs a non-blank name and at least one member. If either is missing, the error is
     * shown on the name field, with text covering both.
     */
    private boolean checkGroupDetailsOK() {

        boolean result = false;

        if (!TextUtils.isEmpty(mGroupName.getText().toString()) && mAddresses != null && mAddresses.size() != 0) {

            // Clears any earlier error only once the whole form passes.
            clearErrors();
            result = true;

        } else {
            mGroupName.setError(getString(R.string.choose_group_name_friends));
            mGroupName.requestFocus();
        }

        return result;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.action_add_contact);
        item.setVisible(true);

        // The search action is hidden on this screen; the add-contact action is shown instead.
        hideSearchMenuOption(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {

            case R.id.action_add_contact:
                // Reports the item as handled so the base class does not process it too.
                addContacts();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void addContacts() {

        clearErrors();

        ProfilesFragment pf = new ProfilesFragment();
        // The picker gets the live list through setAddresses and a separate copy as its selection.
        // Edits to the selection therefore change the copy, not mAddresses.
        pf.setAddresses(mAddresses);
        // Mode 3 is passed to ProfilesFragment as is.
        pf.setMode(3);
        // Sets this fragment as the target, which ties the picker's result back to this screen.
        pf.setTargetFragment(this, 0);
        ArrayList<String> copy = new ArrayList<>();
        if(mAddresses != null) {
            copy.addAll(mAddresses);
        }
        pf.setSelectedAddresses(copy);

        MxitFragmentTransaction ft = new MxitFragmentTransaction(getFragmentManager().beginTransaction(), mActivity);

        // Pushed with a null back-stack name, so Back from the picker returns to this form.
        ft.replace(R.id.content_frame, pf, ProfilesFragment.TAG).addToBackStack(null).commit();

    }

    private void clearErrors() {
        mGroupName.setError(null);
    }

    /**
     * Stores the selected addresses and passes them on to the group member list.
     *
     * @param addresses the selected addresses
     */
    @Override
    public void setAddressess(ArrayList<String> addresses) {

        // addresses must be non-null, since its size is read for this log line.
        LogUtils.d(String.format("Adding %s addresses", addresses.size()));

        mAddresses = addresses;
        // Keeps the child list in step with the stored selection.
        gcf.setAddresses(addresses);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null when no members were chosen; the restore path then gets null back.
        outState.putStringArrayList(SELECTED_ADDRESSES, mAddresses);
    }

    /**
     * The generic parameters let chained BaseFragment.Builder setters return this subtype.
     */
    public static class Builder<T extends CreateGroupFragment, E extends Builder<T, E>> extends BaseFragment.Builder<T, E> {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public CreateGroupFragment getFragment() {
            return new CreateGroupFragment();
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.create_new_group);
        }


    }


}
