/*
 * Feeds a spinner with countries and binds each item as one line of text: the name and, when there
 * is one, the dialing code with a leading plus. The row and drop-down layouts are inflated here
 * rather than by ArrayAdapter, so this class keeps track of both resource ids. getCountryId maps a
 * country code back to a position in the list.
 */
package com.fenvevan.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvevan.client.http.Country;

import java.util.List;

/**
 * Spinner adapter of countries: each row shows the country name and its dialing code.
 */
public class CountryAdapter extends ArrayAdapter<Country> {

	private final int mResource;
	/**
	 * Starts equal to the row layout; only setDropDownViewResource changes it.
	 */
	private int mDropDownResource;

	public CountryAdapter(Context context, int resource, List<Country> countries) {
		super(context, resource, countries);
		mResource = resource;
		mDropDownResource = resource;
	}

	@Override
	public void setDropDownViewResource(int resource) {
		super.setDropDownViewResource(resource);
		mDropDownResource = resource;
	}

	/**
	 * @return the position of the country with this code (case ignored), or 0 when none has it
	 */
	public int getCountryId(String countryCode) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getCountryCode() != null && getItem(i).getCountryCode().equalsIgnoreCase(countryCode)) {
				return i;
			}
		}
		// No match falls back to the first country, so callers cannot tell it from a real match at
		// position 0. A null code never matches, because equalsIgnoreCase(null) is false.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, mResource);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, mDropDownResource);
	}

	private View bind(int position, View convertView, ViewGroup parent, int resource) {
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
		// Accepts a layout that is a bare TextView or one that holds android.R.id.text1; with
		// neither, the row is returned unbound.
		TextView text = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.text1);
		Country country = getItem(position);
		if (text != null) {
			String dialingCode = country.getDialingCode();
			// For example, name France with code 33 or +33 shows France (+33) either way, while a
			// null or empty code shows France alone.
			text.setText(dialingCode == null || dialingCode.length() == 0 ? country.getName()
					: country.getName() + " (" + (dialingCode.startsWith("+") ? "" : "+") + dialingCode + ")");
		}
		return view;
	}
}
