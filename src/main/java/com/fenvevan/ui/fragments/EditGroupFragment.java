/*
 * Reuses the group-creation screen to edit an existing group. It loads the group's name, topic and
 * avatar id from the profiles provider, and its current members, minus the user's own address,
 * from the groups provider. When the update button is pressed it compares the loaded member list
 * with the edited address list and sends separate add and remove calls. It then sends a group
 * update carrying only the changed name or topic. A newly picked avatar is chosen, cropped below
 * Lollipop and previewed through onActivityResult, but it is uploaded only on update, and that
 * update carries the uploaded file id.
 */
package com.fenvevan.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvevan.R;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.comms.UploadFileFuture;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.util.ArrayUtils;
import com.fenvevan.util.IntentUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.cache.ContactAvatarLoader;
import com.fenvevan.util.cache.UriImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class EditGroupFragment extends CreateGroupFragment {

    /**
     * Group being edited; read from the GROUP_ADDRESS argument in onCreateView only while still
     * null.
     */
    protected String groupAddress;
    /**
     * Topic and name loaded from the profile row; they are the baseline the update click compares
     * the edited text against.
     */
    private String topic;
    private String groupName;
    /**
     * Becomes true once a picked image has been previewed; it makes the update click upload the
     * image before updating the group.
     */
    private Boolean avatarSet = false;
    private String avatarId;

    public static final String GROUP_ADDRESS = "GROUP_ADDRESS";

    public static Builder<?, ?> with(Context context) {
        return new Builder<>(context);
    }

    private final static int REQUEST_GROUP_AVATAR = 1;
    private final static int REQUEST_GROUP_AVATAR_CROP = 2;

    /**
     * Member addresses as loaded, excluding the user's own; the baseline for the add/remove diff,
     * and null until the background query finishes.
     */
    private ArrayList<String> groupMembers;

    /**
     * Both URIs are saved in onSaveInstanceState so that a chooser or crop result still finds them
     * if the fragment is recreated.
     */
    private Uri selectedAvatarImageUri;
    private Uri croppedAvatarImageUri;

    @Override
    public void setAddressess(ArrayList<String> addresses) {
        // The list must not be null, because its size is logged before anything else runs.
        LogUtils.d(String.format("Adding %d addresses", addresses.size()));
        // Stores the edited list that the update click diffs against groupMembers, and also
        // forwards it to gcf.
        mAddresses = addresses;
        gcf.setAddresses(addresses);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState != null) {
            selectedAvatarImageUri = savedInstanceState.getParcelable("selectedAvatarImageUri");
            croppedAvatarImageUri = savedInstanceState.getParcelable("croppedAvatarImageUri");
        }
        mGroupAvatar.setVisibility(View.VISIBLE);

        mCreateGroup.setText(mActivity.getString(R.string.update_group));
        mCreateGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The diff runs only after the member query has set both lists. Each of the "add"
                // and "remove" lists produces a transport call only when it is non-empty.
                if (groupMembers != null && mAddresses != null) {
                    HashMap<String, ArrayList<String>> changes = ArrayUtils.getChanges(groupMembers, mAddresses);
                    if (changes.get("add").size() > 0) {
                        getTransport().addGroupMembers(groupAddress, changes.get("add"));
                    }
                    if (changes.get("remove").size() > 0) {
                        getTransport().removeGroupMembers(groupAddress, changes.get("remove"));
                    }
                }

                final String newName = String.valueOf(mGroupName.getText());
                final String newTopic = String.valueOf(mGroupTopic.getText());

                if (avatarSet) {

                    // Below Lollipop the picked image went through the crop step, so the cropped
                    // URI is uploaded; otherwise the originally selected URI is uploaded, matching
                    // the branch in onActivityResult.
                    final UploadFileFuture future2 = getTransport().uploadFile(1, "", "", Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? croppedAvatarImageUri : selectedAvatarImageUri);
                    future2.addListener(new ClientFutureListener() {
                        @Override
                        public void operationComplete(ClientFuture clientFuture) {
                            // The group update and the pop of the back stack happen only after a
                            // successful upload, so on failure the screen stays open.
                            if (future2.isSucceeded()) {
                                // Example: loaded name "A", topic "T", edited to "B" and "T". The
                                // topic is unchanged, so the second branch sends
                                // updateGroup(address, "B", null, fileId). A null name or topic
                                // means that field is not sent.
                                if (groupName != null && topic != null && !groupName.equals(newName) && !topic.equals(newTopic)) {
                                    getTransport().updateGroup(groupAddress, newName, newTopic, future2.getFileId());
                                } else {
                                    if (groupName != null && !groupName.equals(newName)) {
                                        getTransport().updateGroup(groupAddress, newName, null, future2.getFileId());
                                    }
                                    else if (topic != null && !topic.equals(newTopic)) {
                                        getTransport().updateGroup(groupAddress, null, newTopic, future2.getFileId());
                                    }
                                    else {
                                        // With the text unchanged, the update is still sent so
                                        // that the new file id is applied.
                                        getTransport().updateGroup(groupAddress, null, null, future2.getFileId());
                                    }
                                }
                                getFragmentManager().popBackStack();
                            }
                        }

                        @Override
                        public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {

                        }


                    });

                } else {
                    // Without a new avatar, nothing is sent when neither field changed, and the
                    // screen is closed either way.
                    if (groupName != null && topic != null && !groupName.equals(newName) && !topic.equals(newTopic)) {
                        getTransport().updateGroup(groupAddress, newName, newTopic);
                    } else {
                        if (groupName != null && !groupName.equals(newName)) {
                            getTransport().updateGroup(groupAddress, newName, null);
                        } else if (topic != null && !topic.equals(newTopic)) {
                            getTransport().updateGroup(groupAddress, null, newTopic);
                        }
                    }
                    getFragmentManager().popBackStack();

                }


            }
        });

        final PreferencesFragment prefs = PreferencesFragment.getInstance(mActivity);
        if (groupAddress == null) {
            groupAddress = getArguments().getString(GROUP_ADDRESS);
        }
        // The profile is read synchronously on this thread and only while topic is still null. If
        // there is no row, all three fields stay null and the text boxes are cleared.
        if (topic == null) {
            Cursor data = mActivity.getContentResolver().query(UserContract.Profiles.buildProfileUri(groupAddress),
                    Query.Profiles.getProjection(), null, null, null);
            if (data.moveToFirst()) {
                topic = Query.Profiles.STATUS.getString(data);
                groupName = Query.Profiles.DISPLAY_NAME.getString(data);
                avatarId = Query.Profiles.AVATAR_ID.getString(data);
            }
            // The cursor is closed here because nothing else owns it.
            if (!data.isClosed()) {
                data.close();
            }
        }

        mGroupName.setText(groupName);
        mGroupTopic.setText(topic);

        ContactAvatarLoader cal = new ContactAvatarLoader(mActivity, mCore.getTransport(), mGroupAvatar);
        cal.load(groupAddress, avatarId, 27);
        mGroupAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The chooser's returned URI is kept so that getUriFromData can fall back to it
                // when the result intent carries no image.
                selectedAvatarImageUri = IntentUtils.getChooserImage(EditGroupFragment.this, REQUEST_GROUP_AVATAR);
            }
        });

        // Members are loaded only once per fragment instance, so recreating the view does not
        // reset the diff baseline.
        if(groupMembers == null)
        {
            new AsyncTask<Void,Void,Cursor>() {
                @Override
                protected Cursor doInBackground(Void... voids) {

                    return mActivity.getContentResolver().query(UserContract.Groups.CONTENT_URI, Query.Groups.getProjection(),
                            Query.Groups.CONTACT_ADDRESS + "=?", new String[]{groupAddress}, null);
                }

                @Override
                protected void onPostExecute(Cursor cursor) {
                    if(cursor!=null)
                    {
                        try
                        {
                            // The list is set to empty even when there are no rows, which lets the
                            // update click diff against an empty baseline. setAddressess is called
                            // only when at least one row exists.
                            groupMembers = new ArrayList<>();
                            if(cursor.moveToFirst())
                            {
                                ArrayList<String> addresses = new ArrayList<>();
                                do
                                {
                                    String address = Query.Groups.MEMBER_ADDRESS.getString(cursor);
                                    // The user's own address is left out of both lists, so the
                                    // diff can never add or remove the user.
                                    if(!address.equals(prefs.getAddress()))
                                    {
                                        groupMembers.add(address);
                                        addresses.add(address);
                                        LogUtils.d("Adding address: " + address);
                                    }

                                    else LogUtils.d("Skipping own address: " + address);
                                }while(cursor.moveToNext());

                                setAddressess(addresses);
                            }
                        }
                        finally {
                            // Closed in finally so the cursor is released even if reading a row
                            // throws.
                            cursor.close();
                        }
                    }
                }
            }.execute();


            // Also asks the transport for the group's member list, separately from the local query
            // above.
            getTransport().listGroupMembers(groupAddress);
        }
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("selectedAvatarImageUri", selectedAvatarImageUri);
        outState.putParcelable("croppedAvatarImageUri", croppedAvatarImageUri);

    }

    /**
     * Results other than RESULT_OK are ignored, which leaves any earlier preview and avatarSet as
     * they were.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_GROUP_AVATAR:
                    selectedAvatarImageUri = IntentUtils.getUriFromData(mActivity, data, selectedAvatarImageUri);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // Below Lollipop a 1:1 crop is launched, and its output URI is stored for
                        // the REQUEST_GROUP_AVATAR_CROP result and for the upload.
                        croppedAvatarImageUri = IntentUtils.cropImage(this, 1, 1, selectedAvatarImageUri, REQUEST_GROUP_AVATAR_CROP);
                    } else {
                        uploadImageFromUri(mGroupAvatar, selectedAvatarImageUri);
                    }
                    break;
                case REQUEST_GROUP_AVATAR_CROP:
                    uploadImageFromUri(mGroupAvatar, croppedAvatarImageUri);
                    break;
            }
        }
    }

    /**
     * Only previews the image in the view, sized to the view's current width and height, and sets
     * avatarSet; the upload itself happens when the update button is pressed.
     */
    private void uploadImageFromUri(ImageView imageView, Uri uri) {
        UriImageLoader loader = new UriImageLoader(mActivity, imageView);
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        loader.load(uri, width, height);
        avatarSet = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getActionBarActivity().getSupportActionBar().setTitle(getActionBarActivity().getString(R.string.edit_group));
    }

    public static class Builder<T extends EditGroupFragment, E extends EditGroupFragment.Builder<T, E>> extends CreateGroupFragment.Builder<T, E> {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public EditGroupFragment getFragment() {
            return new EditGroupFragment();
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.edit_group);
        }

        public E setGroupAddress(String groupAddress)
        {
            // Stored under GROUP_ADDRESS, which onCreateView reads back when groupAddress is still
            // null; self() is returned so calls can be chained.
            args.putString(GROUP_ADDRESS, groupAddress);
            return self();
        }
    }
}
