/*
 * Renames a contact that is already saved. The Builder collects the contact ID, address, group and
 * current name into the arguments, and onCreateDialog reads them back and fills the name field. On
 * OK the new name is written to the local contacts table first and then sent to the server with
 * editContact. If the request fails or throws, a toast is shown and the old name is written back,
 * so the local row follows the server result. The keyboard is hidden on submit, on cancel and on
 * dismiss.
 */
package com.fenvevan.ui.fragments.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvevan.R;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.comms.Transport;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.fragments.TransportFragment;
import com.fenvevan.util.InputMethodUtils;

/**
 *
 * EditContactDialog is used to provide a manual input to edit the name of a contact
 * that you may already have in your list. But then decide to change the saved name
 *
 */
public class EditContactDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Argument keys shared by the Builder and onCreateDialog.
     */
    private static String EXTRA_CONTACT_ID = "extra_contact_id";
    private static String EXTRA_ADDRESS = "extra_address";
    private static String EXTRA_GROUP = "extra_group";
    private static String EXTRA_NAME = "extra_name";

    private EditText mEditName;
    /**
     * getLong returns 0 when the ID was not set, and that value is then matched against _id.
     */
    private long mContactId;
    private String mAddress;
    private String mGroup;
    /**
     * Original name, used both for the no-change check and to restore the row after a failed
     * update.
     */
    private String mName;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Try hiding keyboard
        InputMethodUtils.hideKeyboard(mEditName);

        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get params, if any
        Bundle args = getArguments();
        if(args != null) {
            mContactId = args.getLong(EXTRA_CONTACT_ID);
            mAddress = args.getString(EXTRA_ADDRESS);
            mGroup = args.getString(EXTRA_GROUP);
            mName = args.getString(EXTRA_NAME);
        }

        // Set up dialog
        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.edit_contact, null);

        mEditName = (EditText) view.findViewById(R.id.edit_name);
        // Prefills the field so the user edits the current name.
        mEditName.setText(mName);

        Dialog dialog = new DialogBuilderLight(getActivity())
                .setTitle(R.string.edit_contact_title)
                .setPositiveButton(R.string.ok_button, this)
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InputMethodUtils.hideKeyboard(mEditName);
                    }
                })
                .setView(view)
                .create();

        return dialog;
    }


    /**
     * Only the positive button is wired here; cancel has its own listener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Hide keyboard before submitting
        InputMethodUtils.hideKeyboard(mEditName);

        // Get parent activity
        final Activity context = getActivity();

        // Get the new name
        final String newName = mEditName.getText().toString();

        // When the fragment is detached nothing is written or sent.
        if (context != null) {

            // Check if name is the same as before, or is empty
            if (TextUtils.isEmpty(newName) || newName.equals(mName)) {
                // Example: with mName "Ann", submitting "Ann" or an empty field returns here with
                // no database or server call.
                return;
            }

            // Modify local database
            setNameInDb(context, newName);

            // Modify server
            Transport transport = TransportFragment.getInstance(getActivity()).getTransport();

            // Launch request to edit contact
            final RequestFuture future = transport.editContact(mAddress, mGroup, mEditName.getText().toString());

            // By this point the local row already holds the new name, so both callbacks below undo
            // that write on error.
            future.addListener(new ClientFutureListener() {
                @Override
                public void operationComplete(ClientFuture clientFuture) {

                    // Success needs no action because the local row was updated before the
                    // request.
                    if (future.isFailed()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, future.getResponse().getErrorMsg(), Toast.LENGTH_LONG).show();

                                // Restores the previous name in the local database.
                                setNameInDb(context, mName);
                            }
                        });
                    }
                }

                @Override
                public void exceptionCaught(ClientFuture clientFuture, final Throwable throwable) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // toString includes the exception class as well as its message.
                            Toast.makeText(context, throwable.toString(), Toast.LENGTH_LONG).show();

                            setNameInDb(context, mName);
                        }
                    });
                }
            });
        }
    }

    /**
     * Updates only the name column of the row whose _id equals mContactId; for example ID 42 gives
     * the selection argument "42".
     */
    private void setNameInDb(final Context context, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        context.getContentResolver().update(
                UserContract.Contacts.CONTENT_URI,
                values,
                "_id=?",
                new String[]{String.valueOf(mContactId)});
    }

    // Builder
    public static class Builder {

        /**
         * Keys that are never set are absent, so onCreateDialog reads null strings and a contact
         * ID of 0.
         */
        Bundle args = new Bundle();

        public Builder setContactId(long contactId) {
            args.putLong(EXTRA_CONTACT_ID, contactId);

            return this;
        }

        public Builder setAddress(String address) {
            args.putString(EXTRA_ADDRESS, address);

            return this;
        }

        public Builder setGroup(String group) {
            args.putString(EXTRA_GROUP, group);

            return this;
        }

        public Builder setName(String name) {
            args.putString(EXTRA_NAME, name);

            return this;
        }

        /**
         * No field is required; whatever has been set is passed on as the arguments.
         */
        public EditContactDialog build() {

            EditContactDialog ecd = new EditContactDialog();
            ecd.setArguments(args);

            return ecd;
        }
    }
}
