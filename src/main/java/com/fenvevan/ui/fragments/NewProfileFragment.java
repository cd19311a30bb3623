/*
 * Collects a new user's first and last name, gender and birth date, checks them, and starts
 * registration through the shared registration data object. The chosen birth date comes back from
 * a date picker dialog through onActivityResult and is kept, with the gender position, across
 * recreation in the saved-state bundle. Finish runs all three checks, then fills the registration
 * object and swaps the button for a progress bar. The outcome arrives as broadcast events, which
 * are listened for only between onResume and onPause: success closes the activity with RESULT_OK,
 * and either failure shows the message and gives the button back.
 */
package com.fenvevan.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.client.utils.Validate;
import com.fenvevan.comms.event.BroadcastEventListener;
import com.fenvevan.comms.event.Event;
import com.fenvevan.comms.event.EventHandler;
import com.fenvevan.datamodel.RegistrationFragment;
import com.fenvevan.ui.fragments.dialog.DatePickerFragmentDialog;
import com.fenvevan.util.ContactUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.PhoneUtils;
import com.fenvevan.util.StringUtils;

import java.util.Arrays;
import java.util.Calendar;

public class NewProfileFragment extends BaseFragment implements
		BroadcastEventListener {
	
	/**
	 * Request code handed to the date picker as its target; onActivityResult uses it to recognise
	 * the picker's reply.
	 */
	private static final int DATEPICKER_FRAGMENT = 1001;
	private static final String KEY_BIRTHDATE_YEAR = "birthday.year";
	private static final String KEY_BIRTHDATE_MONTH = "birthday.month";
	private static final String KEY_BIRTHDATE_DAY = "birthday.day";
	private static final String KEY_GENDER_POS = "genderPosition";
	/**
	 * Last spinner position seen, so the selection listener can tell a real change from a repeated
	 * callback.
	 */
	private int mCurrentGenderPos;
	/**
	 * Birth date parts as Calendar fields, so mMonth is zero-based (January is 0).
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	RegistrationFragment regData;
	private TextView errorMsg;
	private EditText firstName;
	private EditText lastName;
	/**
	 * Set only as a side effect of dateValid, which submitProfileData relies on having run before
	 * it reads this field.
	 */
	private String birthdayString;
	private ProgressBar progress;
	private EventHandler mEventHandlerOk;
	private EventHandler mEventHandlerFail;
	private EventHandler mEventHandlerError;
	private Button finishButton;
	private TextView birthdayError;
	private TextView birthdayDate;
	private TextView genderError;
	Spinner mGender;
	int gender;

	/**
	 * Returns the builder used to create this fragment with its title.
	 */
	public static Builder<?, ?> with(Context context) {
		return new Builder<>(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.newprofile_fragment, container,
				false);

		mActivity.setTitle(getString(R.string.your_mxit_profile));

		regData = RegistrationFragment.getInstance(mActivity, false);

		// first name
		firstName = (EditText) v.findViewById(R.id.first_name_profile);
		// Name fields start out filled from whatever PhoneUtils finds for this device.
		firstName.setText(PhoneUtils.getFirstName(mActivity));

		// Last name
		lastName = (EditText) v.findViewById(R.id.last_name_profile);
		lastName.setText(PhoneUtils.getLastName(mActivity));

		// Gender
		mGender = (Spinner) v.findViewById(R.id.gender_spinner);
		// On a fresh start mCurrentGenderPos stays 0, the prompt entry, so the spinner's first
		// callback at position 0 shows no gender error.
		if (savedInstanceState != null) {
			mCurrentGenderPos = savedInstanceState.getInt(KEY_GENDER_POS);
		}

		genderError = (TextView) v.findViewById(R.id.gender_error);

		mGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Validating only on a change keeps the error hidden until the user actually picks
				// something; genderValid reads the spinner itself, so updating the field
				// afterwards is harmless.
				if (mCurrentGenderPos != position) {
					genderValid();
					mCurrentGenderPos = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// birthdate
		LinearLayout birthdayLayout = (LinearLayout) v
				.findViewById(R.id.birthday_select_layout);
		birthdayLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDatePickerDialog();
			}
		});

		birthdayError = (TextView) v.findViewById(R.id.birthday_error);
		birthdayDate = (TextView) v.findViewById(R.id.birthday_text);
		final Calendar calendar = Calendar.getInstance();
		// A restored bundle wins; a missing key, or a fresh start, falls back to today's date.
		if (savedInstanceState != null) {
			mYear = savedInstanceState.getInt(KEY_BIRTHDATE_YEAR,
					calendar.get(Calendar.YEAR));
			mMonth = savedInstanceState.getInt(KEY_BIRTHDATE_MONTH,
					calendar.get(Calendar.MONTH));
			mDay = savedInstanceState.getInt(KEY_BIRTHDATE_DAY,
					calendar.get(Calendar.DAY_OF_MONTH));
		} else {
			mYear = calendar.get(Calendar.YEAR);
			mMonth = calendar.get(Calendar.MONTH);
			mDay = calendar.get(Calendar.DAY_OF_MONTH);
		}

		CharSequence birthdayPrettyString = ContactUtils.getDateOfBirthString(
				mActivity,
				StringUtils.birthdayFormat(mYear, mMonth, mDay));
		birthdayDate.setText(birthdayPrettyString);

		// Finish
		finishButton = (Button) v.findViewById(R.id.btn_profile_finish);
		finishButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				submitProfileData();
			}
		});

		progress = (ProgressBar) v.findViewById(R.id.progress_new_profile);

		errorMsg = (TextView) v.findViewById(R.id.label_error);
		// The general error label stays hidden until a failure event calls displayError.
		clearError();

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_GENDER_POS, mCurrentGenderPos);
		outState.putInt(KEY_BIRTHDATE_YEAR, mYear);
		outState.putInt(KEY_BIRTHDATE_MONTH, mMonth);
		outState.putInt(KEY_BIRTHDATE_DAY, mDay);
	}

	public void showDatePickerDialog() {
		DatePickerFragmentDialog newFragment = 
				DatePickerFragmentDialog.newInstance(mYear, mMonth, mDay);
		newFragment.setTargetFragment(this, DATEPICKER_FRAGMENT);
		newFragment.show(mActivity.getSupportFragmentManager(), "datePickerDialog");
	}

	private void submitProfileData() {
		// All three checks run before the combined test, instead of inside a short-circuit &&, so
		// every invalid field shows its error at once; dateValid also fills birthdayString.
		boolean nameOK = nameValid();
		boolean genderOK = genderValid();
		boolean dateOK = dateValid();

		if (nameOK && genderOK && dateOK) {
			// Female is found by matching the female label against the spinner's string array;
			// indexOf gives -1 if the label is absent, and isGenderFemale then never matches.
			int femaleIndex = Arrays.asList(
					mActivity.getResources().getStringArray(R.array.gender_with_select)).indexOf(
							getString(R.string.female));
			regData.setFemale(isGenderFemale(femaleIndex, mGender));
			regData.setDisplayName(makeDisplayName());
			regData.setFirstName(firstName.getText().toString());
			regData.setLastName(lastName.getText().toString());
			regData.setBirthday(birthdayString);
			regData.registerNewUser();
			// Hiding Finish blocks a second submission while waiting; only a failure event shows
			// it again.
			finishButton.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Joins the trimmed names with one space, e.g. "Ann " and "" give "Ann ", and two blank fields
	 * give " ".
	 */
	private String makeDisplayName() {
		return firstName.getText().toString().trim() + " "
				+ lastName.getText().toString().trim();
	}

	private boolean genderValid() {
		boolean valid = false;
		int selectedPosition = mGender.getSelectedItemPosition();
		// Position 0 of the spinner is taken as the "select" prompt, not a gender.
		if (selectedPosition == 0) {
			genderError.setVisibility(View.VISIBLE);
			genderError.setText(R.string.genderError);
		} else {
			genderError.setVisibility(View.GONE);
			genderError.setText("");
			valid = true;
		}
		return valid;
	}

	private boolean isGenderFemale(int checkPosition, Spinner spinner) {
		int selectedPosition = spinner.getSelectedItemPosition();
		return checkPosition == selectedPosition;
	}

	/**
	 * The combined name is trimmed again, so it fails only when both fields are blank; the error
	 * is always shown on the first-name field.
	 */
	private boolean nameValid() {
		boolean valid = true;
		if (TextUtils.isEmpty((makeDisplayName()).trim())) {
			valid = false;
			firstName.setError(mActivity.getString(R.string.name_error));
		} else {
			firstName.setError(null);
		}
		return valid;
	}

	private boolean dateValid() {
		boolean valid = false;
		// Birthday
		birthdayString = StringUtils.birthdayFormat(mYear, mMonth, mDay);
		LogUtils.d(birthdayString);
		// Any non-zero code from Validate counts as failure; the minimum age comes from the
		// registration data.
		int error = Validate.validateDateOfBirth(birthdayString, 
				regData.getMinRegAgeYears());
		// Both branches redraw the date text, so a date picked in the dialog is shown whether or
		// not it passes.
		if (error != 0) {
			birthdayError.setVisibility(View.VISIBLE);
			birthdayError.setText(R.string.birthdayError); 
			birthdayError.setTextColor(mActivity.getResources().getColor(R.color.error));
			CharSequence birthdayPrettyString = 
					ContactUtils.getDateOfBirthString(
						mActivity, 
						StringUtils.birthdayFormat(mYear, mMonth, mDay));
			birthdayDate.setText(birthdayPrettyString);
		} else {
			birthdayError.setVisibility(View.GONE);
			birthdayError.setText("");
			birthdayError.setTextColor(
					mActivity.getResources()
							.getColor(R.color.mxitPrimaryTextLight));
			CharSequence birthdayPrettyString = 
					ContactUtils.getDateOfBirthString(
						mActivity, 
						StringUtils.birthdayFormat(
								mYear, mMonth, mDay));
			birthdayDate.setText(birthdayPrettyString);
			valid = true;
		}
		return valid;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case DATEPICKER_FRAGMENT:
			if (resultCode == Activity.RESULT_OK) {
				// Missing extras keep the current values; a cancelled picker changes nothing
				// because only RESULT_OK is handled.
				mDay = data.getIntExtra("day", mDay);
				mMonth = data.getIntExtra("month", mMonth);
				mYear = data.getIntExtra("year", mYear);
				dateValid();
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with subscribe in onResume, so an event broadcast while the fragment is paused is
		// not received here.
		unsubscribe();
	}

	@Override
	public void onResume() {
		super.onResume();
		subscribe();
	}

	@Override
	public void onEvent(String action, Bundle bundle) {
		if ("com.fenvevan.registration_ok".equalsIgnoreCase(action)) {
			mActivity.setResult(Activity.RESULT_OK);
			mActivity.finish();
		} else if ("com.fenvevan.registration_fail".equalsIgnoreCase(action)) {
			// Both failure events show the message from "error_msg", hide the progress wheel and
			// give the Finish button back.
			displayError(bundle.getString("error_msg"));
			// Hide the progress wheel
			progress.setVisibility(View.GONE);
		} else if ("com.fenvevan.error_verification".equalsIgnoreCase(action)) {
			// Same handling as the failure branch above.
			displayError(bundle.getString("error_msg"));
			// Hide the progress wheel
			progress.setVisibility(View.GONE);
		}
	}

	public void subscribe() {
		// Each handler is kept so unsubscribe can remove exactly the registration it made.
		mEventHandlerOk = Event.subscribe(mActivity, "com.fenvevan.registration_ok",
				this);
		mEventHandlerFail = Event.subscribe(mActivity,
				"com.fenvevan.registration_fail", this);
		mEventHandlerError = Event.subscribe(mActivity, "com.fenvevan.error_verification",
				this);
	}

	public void unsubscribe() {
		Event.unsubscribe(mActivity, mEventHandlerOk);
		Event.unsubscribe(mActivity, mEventHandlerFail);
		Event.unsubscribe(mActivity, mEventHandlerError);
	}

	@Override
	public boolean onBackPressed() {
		// Called before the base class handles the back press.
		regData.getBackFragment(mActivity);
		return super.onBackPressed();
	}

	private void displayError(String msg) {
		errorMsg.setText(msg);
		errorMsg.setVisibility(View.VISIBLE);
		// Restores the Finish button hidden by submitProfileData so the user can try again.
		finishButton.setVisibility(View.VISIBLE);
	}

	private void clearError() {
		errorMsg.setVisibility(View.GONE);
	}

	/**
	 * The self-referencing generic parameters let subclass builders keep their own type through
	 * chained calls.
	 */
	public static class Builder<T extends NewProfileFragment, E extends Builder<T, E>>
			extends BaseFragment.Builder<T, E> {
		public Builder(Context context) {
			super(context);
		}

		@Override
		public NewProfileFragment getFragment() {
			return new NewProfileFragment();
		}

		@Override
		public String getTitle() {
			// Same title string that onCreateView sets on the activity.
			return context.getString(R.string.your_mxit_profile);
		}
	}
}
