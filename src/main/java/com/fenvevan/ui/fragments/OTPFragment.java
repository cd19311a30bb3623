/*
 * Collects the verification code the user types and hands it to the shared registration data, then
 * waits for a broadcast saying whether it was accepted. Subscription runs only between onResume
 * and onPause: a success event, or a skip the user confirms, calls goNext, and an error event
 * shows the message. goNext either stores the verified number and returns to the "Profile Edit"
 * back-stack entry (number-check mode) or shows the next registration screen. The Builder writes
 * the "numberCheck" flag into the arguments that onCreateView reads.
 */
package com.fenvevan.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.comms.event.BroadcastEventListener;
import com.fenvevan.comms.event.Event;
import com.fenvevan.comms.event.EventHandler;
import com.fenvevan.datamodel.RegistrationFragment;
import com.fenvevan.ui.fragments.dialog.DialogBuilderLight;

/**
 * A Fragment that gets the OTP number from the user
 */
public class OTPFragment extends BaseFragment implements BroadcastEventListener {

    private RegistrationFragment regData;
    private EditText editOTP;
    private Button btnSend;
    private ProgressBar spinner;
    private TextView errorMsg;
    private TextView linkSkip;
    /**
     * Handles returned by Event.subscribe, kept so that unsubscribe removes exactly the
     * registrations made in subscribe.
     */
    private EventHandler mEventHandler, mEventHandlerError;
    /**
     * Chooses in goNext between returning to profile editing and continuing registration; set from
     * the "numberCheck" argument.
     */
    private boolean numberCheckOnly = false;


    public static Builder<?, ?> with(Context context) {
        return new Builder<>(context);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        regData = RegistrationFragment.getInstance(mActivity, false);
        // getArguments() is used without a null check, so the fragment expects arguments; a
        // missing "numberCheck" key reads as false.
        numberCheckOnly = getArguments().getBoolean("numberCheck");
        View v = inflater.inflate(R.layout.otp_fragment, container, false);
        spinner = (ProgressBar) v.findViewById(R.id.otp_progress);
        mActivity.setTitle(getString(R.string.verifying_phone_number));
        TextView mobileNumberLabel = (TextView) v.findViewById(R.id.label_phone_no);
        String s = getString(R.string.sending_to_number,
                regData.getMobileNumber());
        mobileNumberLabel.setText(s);
        editOTP = (EditText) v.findViewById(R.id.OTP);
        editOTP.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean focus) {
                // The progress spinner is hidden while the code field has focus and shown once
                // focus leaves it.
                if (focus)
                    spinner.setVisibility(View.GONE);
                else
                    spinner.setVisibility(View.VISIBLE);

            }
        });
        btnSend = (Button) v.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending only stores the code; navigation waits for the otp_verified event
                // handled in onEvent.
                manualOTPset();
            }
        });
        linkSkip = (TextView) v.findViewById(R.id.link_skip);
        String sentence = linkSkip.getText().toString();
        String link = getString(R.string.skip_link_text);
        // The match ignores case: for a label "You can skip this step" and link text "Skip", start
        // is 8 and end is 12, so only "skip" becomes clickable.
        final int start = sentence.toLowerCase().indexOf(link.toLowerCase());
        final int end = start + link.length();
        linkSkip.setMovementMethod(LinkMovementMethod.getInstance());
        // If the link text is missing, start is -1; if it is empty, end equals start. In both
        // cases the whole label opens the skip dialog instead.
        if (start < 0 || end <= start) {
            linkSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeSkipCheckDialog();
                }
            });
        } else {
            // The text must be set as SPANNABLE so that getText returns a Spannable that the next
            // line can cast and attach a span to.
            linkSkip.setText(sentence, TextView.BufferType.SPANNABLE);
            Spannable linkSkipSpan = (Spannable) linkSkip.getText();
            ClickableSpan clickableSkip = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    makeSkipCheckDialog();
                }
            };
            linkSkipSpan.setSpan(clickableSkip, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Strict verification removes the skip option, so in strict mode goNext is reached only
        // through the verified event.
        if (regData.isVerifyStrict()) {
            linkSkip.setVisibility(View.GONE);
        } else {
            linkSkip.setVisibility(View.VISIBLE);
        }
        errorMsg = (TextView) v.findViewById(R.id.label_error);
        return v;
    }


    private void makeSkipCheckDialog() {

        // Only the positive button advances; the negative button and cancelling just close the
        // dialog.
        new DialogBuilderLight(mActivity)
                .setTitle("")
                .setMessage(getString(R.string.skip_dialog))
                .setCancelable(true).setNegativeButton(com.fenvevan.android.R.string.no, null)
                .setPositiveButton(R.string.skip, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        goNext();
                    }
                }).show();


    }


    private void manualOTPset() {
        // An empty code sets an error on the field and stores nothing.
        if (TextUtils.isEmpty(editOTP.getText().toString())) {
            editOTP.setError(getString(R.string.enter_otp));
        } else {
            editOTP.setError(null);
            regData.setOtp(editOTP.getText().toString());
        }


    }

    private void goNext() {
        if (numberCheckOnly) {
            regData.storeVerifiedMobileNumber(mActivity);
            // With flags 0, popBackStack removes the entries above the one named "Profile Edit"
            // and leaves that entry on top.
            getFragmentManager().popBackStack("Profile Edit", 0);
        } else {
            // In strict mode the registration data decides the next screen; otherwise the profile
            // creation fragment follows.
            BaseFragment newFragment = regData.isVerifyStrict() ? regData.getNextFragment(mActivity) : NewProfileFragment.with(mActivity).build();
            newFragment.show(mActivity);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with subscribe in onResume, so events arriving while the fragment is paused are
        // not handled here.
        unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
        subscribe();
    }


    public void onEvent(String action, Bundle eventData) {
        // Actions are compared ignoring case; the error text is read from the "error_msg" extra.
        if ("com.fenvevan.otp_verified".equalsIgnoreCase(action)) {
            goNext();
        } else if ("com.fenvevan.error_verification".equalsIgnoreCase(action)) {
            displayError(eventData.getString("error_msg"));
        }

    }

    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    public void subscribe() {

        mEventHandler = Event.subscribe(mActivity, "com.fenvevan.otp_verified", this);
        mEventHandlerError = Event.subscribe(mActivity, "com.fenvevan.error_verification", this);


    }

    public void unsubscribe() {
        Event.unsubscribe(mActivity, mEventHandler);
        Event.unsubscribe(mActivity, mEventHandlerError);

    }

    private void displayError(String msg) {
        errorMsg.setText(msg);
        errorMsg.setVisibility(View.VISIBLE);
    }

    private void clearError() {
        errorMsg.setVisibility(View.GONE);

    }

    /**
     * The self-referencing type parameter E lets chained setters return the concrete builder type.
     */
    public static class Builder<T extends OTPFragment, E extends Builder<T, E>>
            extends BaseFragment.Builder<T, E> {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public OTPFragment getFragment() {
            return new OTPFragment();
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.verifying_phone_number);
        }


        public Builder setNumberCheckOnly(boolean numberCheckOnly) {
            // Stores the flag under the key that onCreateView reads into numberCheckOnly.
            args.putBoolean("numberCheck", numberCheckOnly);
            return self();
        }
    }
}
