/*
 * Collects the user's mobile number and country at the start of sign-up, or when re-checking a
 * number. The country list loads asynchronously from an activation URL chosen by index, and the
 * Next button stays disabled until a countries_received event arrives or onResume finds countries
 * already loaded. Next passes the number to the registration data, then either stores an already
 * verified number and pops back to "Profile Edit", or shows the screen the registration data
 * picks. Touches on the root view feed a gesture filter, whose callback opens a password dialog
 * tied to the activation spinner.
 */
package com.fenvevan.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.client.http.Country;
import com.fenvevan.comms.event.BroadcastEventListener;
import com.fenvevan.comms.event.Event;
import com.fenvevan.comms.event.EventHandler;
import com.fenvevan.datamodel.RegistrationFragment;
import com.fenvevan.datamodel.types.MobileNumberVerification;
import com.fenvevan.ui.SimpleGestureFilter;
import com.fenvevan.ui.adapters.CountryAdapter;
import com.fenvevan.ui.fragments.dialog.EasterEggPasswordDialog;
import com.fenvevan.util.PhoneUtils;

public class PhoneNumberFragment extends BaseFragment implements View.OnTouchListener, AdapterView.OnItemSelectedListener, BroadcastEventListener, com.fenvevan.ui.SimpleGestureFilter.EasterEggListener {

    /**
     * Obtained from RegistrationFragment.getInstance and used only through the
     * MobileNumberVerification type.
     */
    private MobileNumberVerification regData;
    private EditText mMobileNumber;
    private Spinner mCountries;
    private TextView errorMsg, labelprivate;
    private EventHandler mEventHandler, mEventHandlerError;
    private boolean numberCheckOnly = false;
    private Spinner mActivation;
    private com.fenvevan.ui.SimpleGestureFilter eggDetector;
    /**
     * Argument key for a number to prefill; the Builder's setMobileNumber writes it.
     */
    public static final String KEY_MOBILE_NUMBER = "mobileNumber";

    private Button nextBtn;


    public static Builder<?, ?> with(Context context) {
        return new Builder<>(context);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.phonenumber_fragment, container, false);
        mActivity.setTitle(getString(R.string.sign_up));
        v.setOnTouchListener(this);

        numberCheckOnly = getArguments().getBoolean("numberCheck");
        regData = RegistrationFragment.getInstance(mActivity, false);
        nextBtn = (Button) v.findViewById(R.id.btn_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestOTPnext();
            }
        });
        mMobileNumber = (EditText) v.findViewById(R.id.mobile_number_register);
        String number;
        if (getArguments().containsKey(KEY_MOBILE_NUMBER)) {
            number = getArguments().getString(KEY_MOBILE_NUMBER);
        } else {
            number = "";
        }
        // A non-empty number from the arguments wins; otherwise the field is prefilled from
        // PhoneUtils.getPhoneNumber.
        mMobileNumber.setText(TextUtils.isEmpty(number) ? PhoneUtils.getPhoneNumber(mActivity) : number);
        mActivation = (Spinner) v.findViewById(R.id.activation_api);

        // When the layout hides the activation spinner, countries load at once from the first
        // activation URL; otherwise loading waits for the spinner's selection listener.
        if (mActivation.getVisibility() == View.GONE) {
            requestCountries(0);
        }


        mActivation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                requestCountries(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        eggDetector = new com.fenvevan.ui.SimpleGestureFilter(mActivity, this);
        mCountries = (Spinner) v.findViewById(R.id.county_code);
        // Each country selection is written into regData via onItemSelected.
        mCountries.setOnItemSelectedListener(this);
        TextView labelTerms = (TextView) v.findViewById(R.id.label_terms);
        // In number-check mode the terms text is hidden.
        labelTerms.setVisibility(numberCheckOnly ? View.GONE : View.VISIBLE);
        labelTerms.setMovementMethod(LinkMovementMethod.getInstance());
        // The string is parsed as HTML, and LinkMovementMethod makes any links in it respond to
        // taps.
        labelTerms.setText(Html
                .fromHtml(mActivity.getResources().getString(R.string.terms_conditions)));

        errorMsg = (TextView) v.findViewById(R.id.label_error);
        labelprivate = (TextView) v.findViewById(R.id.label_private);

        return v;
    }

    /**
     * position indexes R.array.activation_values, so the activation spinner's entries must line up
     * with that array, or the lookup goes out of bounds. Next is disabled until countries arrive.
     */
    private void requestCountries(int position) {
        String[] activationUrls = mActivity.getResources().getStringArray(R.array.activation_values);
        String activationUrl = activationUrls[position];
        regData.getLocationCountries(activationUrl);
        nextBtn.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Countries may have loaded while the fragment was paused, with no listener subscribed, so
        // onResume rebuilds the spinner from cached data and re-enables Next.
        populateCountrySpinner();
        if (regData.getCountries() != null) {
            nextBtn.setEnabled(true);
        }
        subscribe();
    }

    public void onPause() {
        super.onPause();
        unsubscribe();
    }

    private void requestOTPnext() {
        String mobileNumber = mMobileNumber.getText().toString().trim();
        if (TextUtils.isEmpty(mobileNumber)) {
            mMobileNumber.setError(mActivity.getString(R.string.mobile_number_error));
        } else {
            regData.setMobileNumberRequestOTP(mobileNumber);
            // In number-check mode, a number whose code is already verified is stored right away
            // and the OTP screen is skipped.
            if (numberCheckOnly && regData.isOtpVerified()) {

                regData.storeVerifiedMobileNumber(mActivity);
                getFragmentManager().popBackStack("Profile Edit", 0);

            } else {
                BaseFragment newFragment = regData.getNextFragment(mActivity);
                // getNextFragment may return null, in which case nothing is shown.
                if (newFragment != null) {
                    newFragment.show(mActivity);
                }
            }

        }
    }

    private void populateCountrySpinner() {
        if (regData.getCountries() != null) {
            CountryAdapter countryAdapter = new CountryAdapter(mActivity, com.fenvevan.android.R.layout.country_dropdown_item, regData.getCountries());
            countryAdapter.setDropDownViewResource(com.fenvevan.android.R.layout.country_dropdown_item);
            mCountries.setAdapter(countryAdapter);
            // The initial selection is the adapter index that getCountryId returns for the country
            // code currently held in regData.
            mCountries.setSelection(countryAdapter.getCountryId(regData.getCountry().getCountryCode()));
        }
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Country selectedCountry = (Country) parent.getItemAtPosition(position);
        regData.setCountry(selectedCountry);

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onEvent(String action, Bundle eventData) {
        if ("com.fenvevan.countries_received".equalsIgnoreCase(action)) {
            // Arrival of countries fills the spinner, enables Next and replaces any earlier error
            // with the privacy text.
            populateCountrySpinner();
            nextBtn.setEnabled(true);
            clearError();
        } else if ("com.fenvevan.error_verification".equalsIgnoreCase(action)) {
            displayError(eventData.getString("error_msg"));
        }

    }


    /**
     * Showing an error blanks the privacy label and disables Next, which stays disabled until a
     * later countries_received event calls clearError.
     */
    private void displayError(String msg) {
        errorMsg.setText(msg);
        errorMsg.setVisibility(View.VISIBLE);
        labelprivate.setText("");
        nextBtn.setEnabled(false);
    }

    private void clearError() {
        errorMsg.setVisibility(View.GONE);
        labelprivate.setText(getString(R.string.private_promise));
        nextBtn.setEnabled(true);
    }

    public void subscribe() {
        mEventHandler = Event.subscribe(mActivity, "com.fenvevan.countries_received", this);
        mEventHandlerError = Event.subscribe(mActivity, "com.fenvevan.error_verification", this);
    }

    public void unsubscribe() {
        Event.unsubscribe(mActivity, mEventHandler);
        Event.unsubscribe(mActivity, mEventHandlerError);
    }


    @Override
    public void onEasterEgg() {
        // The dialog receives the activation spinner as its invisible view.
        EasterEggPasswordDialog.builder().setInvisibleView(mActivation).build().show(getFragmentManager(), "EasterEggDialog");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Call the detector onTouch event
        eggDetector.onTouchEvent(event);
        // Returning true consumes every touch on the root view after passing it to the gesture
        // filter.
        return true;
    }


    public static class Builder<T extends PhoneNumberFragment, E extends Builder<T, E>> extends BaseFragment.Builder<T, E> {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public PhoneNumberFragment getFragment() {
            return new PhoneNumberFragment();
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.sign_up);
        }

        public Builder setKeyNumberCheck(boolean numberCheck) {
            // Writes the same "numberCheck" key that onCreateView reads into numberCheckOnly.
            args.putBoolean("numberCheck", numberCheck);
            return self();
        }

        public E setMobileNumber(String mobileNumber) {
            // The number stored here is used only if it is non-empty; see onCreateView.
            args.putString(KEY_MOBILE_NUMBER, mobileNumber);
            return self();
        }
    }
}
