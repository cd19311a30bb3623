/*
 * Asks for an optional reason before declining a contact's subscription request. Builder packs the
 * address and a pop-back-stack flag into the fragment arguments, while the transport is handed
 * over in a field only. onCreateDialog reads the arguments back and falls back to the activity's
 * TransportFragment for the transport. OK sends the decline with the typed reason and may pop the
 * back stack; every way out hides the keyboard.
 */
package com.fenvevan.ui.fragments.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.fenvevan.R;
import com.fenvevan.comms.Transport;
import com.fenvevan.ui.fragments.TransportFragment;
import com.fenvevan.util.InputMethodUtils;

public class RejectInviteDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Keys shared by Builder, which writes them, and onCreateDialog, which reads them.
     */
    private static String EXTRA_ADDRESS = "extra_address";
    private static String EXTRA_POP = "extra_pop";

    /**
     * Held only in this field, never in the arguments, so a recreated dialog starts with null
     * here.
     */
    Transport mTransport;
    String mAddress;
    boolean popBackstack;

    EditText mReason;

    private void setTransport(Transport transport){
        mTransport = transport;
    }

    public static Builder builder(){
        return new Builder();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        // A missing key leaves mAddress null and popBackstack false.
        if(arguments != null) {
            if (arguments.containsKey(EXTRA_ADDRESS)) {
                mAddress = arguments.getString(EXTRA_ADDRESS);
            }
            if(arguments.containsKey(EXTRA_POP)) {
                popBackstack = arguments.getBoolean(EXTRA_POP);
            }
        }
        // A dialog recreated by the system, after a rotation, gets no transport from its builder.
        if (mTransport == null) {
            mTransport = TransportFragment.getInstance(getActivity()).getTransport();
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null parent is passed because the dialog builder puts the view in its own container
        // via setView.
        View inflate = inflater.inflate(R.layout.decline_invite, null);
        mReason = (EditText)inflate.findViewById(R.id.decline_message);

        Dialog dialog = new DialogBuilderLight(getActivity()).setTitle(R.string.decline_invite)
                .setPositiveButton(R.string.ok_button, this)
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Cancel only hides the keyboard; the dialog closes without declining
                        // anything.
                        InputMethodUtils.hideKeyboard(mReason);
                    }
                })
                .setView(inflate)
                .create();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Runs on every dismissal, including back and outside taps, so the keyboard never outlives
        // the dialog.
        InputMethodUtils.hideKeyboard(mReason);

        super.onDismiss(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        InputMethodUtils.hideKeyboard(mReason);
        // An empty field sends an empty reason instead of blocking the decline.
        String reason = String.valueOf(mReason.getText());
        mTransport.denySubscription(mAddress, reason);
        // Only when setPopbackstack was called: after declining, the top back stack entry is
        // popped as well.
        if(popBackstack) {
            getFragmentManager().popBackStack();
        }
    }

    public static class Builder{

        /**
         * This Bundle becomes the fragment's arguments as is, so two dialogs built from the same
         * builder share it.
         */
        Bundle args = new Bundle();
        Transport transport;

        public Builder setTransport(Transport core){
            transport = core;
            return this;
        }

        public Builder setAddress(String address){
            args.putString(EXTRA_ADDRESS,address);
            return this;
        }

        /**
         * The flag can only be set to true; leaving it out means no pop.
         */
        public Builder setPopbackstack(){
            args.putBoolean(EXTRA_POP, true);
            return this;
        }

        public RejectInviteDialog build(){
            RejectInviteDialog inviteDialog = new RejectInviteDialog();
            inviteDialog.setArguments(args);
            inviteDialog.setTransport(transport);
            return inviteDialog;
        }

    }


}
