/*
 * Shows a DatePickerDialog opened at the date given to newInstance. The picked date goes straight
 * to the target fragment through a call to its onActivityResult, with the target request code and
 * RESULT_OK. Nothing is delivered when the dialog is cancelled, since onDateSet is not called
 * then.
 */
package com.fenvevan.ui.fragments.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;

/**
 * Date picker that hands the chosen date to its target fragment's onActivityResult, as the
 * int extras "year", "month" (zero-based) and "day".
 */
public class DatePickerFragmentDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private static final String ARG_YEAR = "year";
	private static final String ARG_MONTH = "month";
	private static final String ARG_DAY = "day";

	public static DatePickerFragmentDialog newInstance(int year, int month, int day) {
		DatePickerFragmentDialog dialog = new DatePickerFragmentDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_YEAR, year);
		args.putInt(ARG_MONTH, month);
		args.putInt(ARG_DAY, day);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The month argument is zero-based, as DatePickerDialog expects, so 0 opens January.
		return new DatePickerDialog(getActivity(), this, args.getInt(ARG_YEAR), args.getInt(ARG_MONTH),
				args.getInt(ARG_DAY));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Without a target fragment, the chosen date is dropped.
		Fragment target = getTargetFragment();
		if (target != null) {
			Intent data = new Intent();
			data.putExtra(ARG_YEAR, year);
			data.putExtra(ARG_MONTH, month);
			data.putExtra(ARG_DAY, day);
			// A direct call, so the result reaches the target synchronously instead of passing
			// through the fragment manager.
			target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		}
	}
}
