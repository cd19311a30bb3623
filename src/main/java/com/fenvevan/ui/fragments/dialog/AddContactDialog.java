/*
 * Adds a contact by address through the transport, in one of two modes. newInstance stores an
 * optional address and name in the arguments. onCreateDialog reads them back: with an address it
 * shows only the invite message field, and otherwise it shows only the ID entry field under the
 * app title. The OK button calls onClick, which works out the address, invite message and display
 * name, sends addSubscription and shows any failure as a toast on the UI thread. The keyboard is
 * hidden on submit, on cancel and on dismiss.
 */
package com.fenvevan.ui.fragments.dialog;

import android.app.Activity;
import android.app.Dialog;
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
import com.fenvevan.client.utils.StringUtil;
import com.fenvevan.comms.Transport;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.ui.fragments.TransportFragment;
import com.fenvevan.ui.views.TextView;
import com.fenvevan.util.InputMethodUtils;
import com.fenvevan.util.StringUtils;

/**
 *
 * AddContactDialog is used to provide a manual input to add an
 * MXit ID as a contact
 *
 */
public class AddContactDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Argument keys written by newInstance and read back in onCreateDialog, so both sides must use
     * the same constants.
     */
    private static final String EXTRA_ADDRESS = "address";
    private static final String EXTRA_NAME = "name";

    private EditText mEditMxitId;
    private EditText mInviteMessage;
    /**
     * Null or empty selects manual entry, where the address comes from mEditMxitId; otherwise this
     * value is used as given.
     */
    private String mAddress;
    private String mName;

    /**
     * Either argument may be null; a null or empty address selects the manual-entry mode.
     */
    public static AddContactDialog newInstance(String address, String name) {

        Bundle args = new Bundle();
        args.putString(EXTRA_ADDRESS, address);
        args.putString(EXTRA_NAME, name);

        AddContactDialog fragment = new AddContactDialog();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Hides the keyboard through the ID field even in the mode where that field is GONE.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        // Try hiding keyboard
        InputMethodUtils.hideKeyboard(mEditMxitId);

        super.onDismiss(dialog);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get params, if any
        Bundle args = getArguments();
        // Without arguments both fields stay null, so the dialog falls into the manual-entry
        // branch below.
        if(args != null) {
            mAddress = args.getString(EXTRA_ADDRESS);
            mName = args.getString(EXTRA_NAME);
        }

        // Set up dialog
        final Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.add_contact, null);

        mEditMxitId = (EditText) view.findViewById(R.id.mxit_id);
        mInviteMessage = (EditText) view.findViewById(R.id.invite_message);

        final TextView tvYourMxitId = (TextView) view.findViewById(R.id.your_mxit_id);
        PreferencesFragment prefs = PreferencesFragment.getInstance(getActivity());
        // Replaces the literal "%s" in the resource text with the user's own ID, or with an empty
        // string when none is stored.
        tvYourMxitId.setText(StringUtils.replace(getText(R.string.add_contact_your_mxit_id), "%s",
                !StringUtil.isNullOrEmpty(prefs.getMxitId()) ? prefs.getMxitId() : ""));

        // If contact provides address already, then hide extra fields
        String title = getString(R.string.add_contact_title);
        // Caller supplied an address, so it is not typed in again.
        if (!TextUtils.isEmpty(mAddress)) {                 // Adding address to contacts
            if (!TextUtils.isEmpty(mName)) {
                // The name only reaches the title when both address and name are present; an
                // address with an empty name keeps the generic title.
                title = getString(R.string.add_contact_title_name, mName);
            }

            mEditMxitId.setVisibility(View.GONE);
            tvYourMxitId.setVisibility(View.GONE);
            // The ID field is hidden, so focus goes to the invite message.
            mInviteMessage.requestFocus();
        }
        else {                                              // Adding app to contacts
            // No address was given, so the user must type one and the invite message is not
            // offered.
            title = getString(R.string.add_app_title);
            mEditMxitId.requestFocus();
            mEditMxitId.setVisibility(View.VISIBLE);
            mEditMxitId.setHint(R.string.apps_mxit_id);
            tvYourMxitId.setVisibility(View.GONE);
            mInviteMessage.setVisibility(View.GONE);
        }

        Dialog dialog = new DialogBuilderLight(getActivity())
                .setTitle(title)
                .setPositiveButton(R.string.ok_button, this)
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InputMethodUtils.hideKeyboard(mEditMxitId);
                    }
                })
                .setView(view)
                .create();

        return dialog;
    }

    /**
     * Only the positive button is wired to this listener (cancel has its own), so which is not
     * checked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        final Activity context = getActivity();
        // When the fragment is already detached nothing is sent.
        if (context != null) {

            // Hide keyboard before submitting
            InputMethodUtils.hideKeyboard(mEditMxitId);

            // Get address. Based on state, it could be provided by caller or manually entered
            final String address = TextUtils.isEmpty(mAddress) ? String.valueOf(mEditMxitId.getText()) : mAddress;

            // Check invite message, or set to default
            String inviteMessage = String.valueOf(mInviteMessage.getText());
            // An empty message, including in manual mode where the field is hidden, falls back to
            // the default invite text.
            if (TextUtils.isEmpty(inviteMessage)) {
                inviteMessage = context.getString(R.string.default_invite_msg);
            }

            final Transport mTransport = TransportFragment.getInstance(getActivity()).getTransport();

            // The display name falls back to the address, so "bob" with no name is sent as name
            // "bob". The last argument of addSubscription below is true only when the caller
            // supplied the address.
            final String name = TextUtils.isEmpty(mName) ? address : mName;

            // Launch request to add contact
            final RequestFuture future = mTransport.addSubscription(address, name, 0, inviteMessage, !TextUtils.isEmpty(mAddress));

            // Listener callbacks may run off the UI thread, so each toast is posted through
            // runOnUiThread on the captured activity.
            future.addListener(new ClientFutureListener() {
                @Override
                public void operationComplete(ClientFuture clientFuture) {

                    // Completion also fires on failure; only then is the server error shown, and
                    // success is silent.
                    if (future.isFailed()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, future.getResponse().getErrorMsg(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                @Override
                public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {

                    // Falls back to the throwable's toString when it has no message.
                    final String errorMsg = throwable.getMessage() != null ? throwable.getMessage() : String.valueOf(throwable);
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }
    }
}
