/*
 * Turns a JSON array of country objects into Country instances held in a vector, once the base
 * parse reports no error. Each object is read for its "Code", "DialingCode",
 * "InternationalPrefix", "Name" and "NationalPrefix" fields.
 */
package com.fenvevan.client.http.packet.activation;

import com.fenvevan.client.http.Country;
import com.fenvevan.client.http.packet.GenericRestResponse;
import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

import java.util.Vector;

/**
 * The GetCountriesResponse contains a list of Country objects.
 */
public class GetCountriesResponse extends GenericRestResponse {

	/**
	 * Created in the constructor, so getCountries never returns null; it is empty when parsing was
	 * skipped.
	 */
	private Vector countries;

	/**
	 * Constructs a GetCountriesResponse object.
	 */
	public GetCountriesResponse() {
		super(5);
		countries = new Vector();
	}

	public Vector getCountries() {
		return countries;
	}

	@Override
	public int getSubSystem() {
		return 0;
	}

	@Override
	public void parseResponse(String jsonString) {
		super.parseResponse(jsonString);

		if (!hasError()) {
			try {
				JSONArray countryList = new JSONArray(jsonString);

				for (int i = 0; i < countryList.length(); i++) {
					JSONObject country = countryList.getJSONObject(i);
					// A single missing key ends the loop with error -1, leaving earlier countries
					// in the vector. The argument order here must match the Country constructor.
					countries.addElement(new Country(country.getString("Code"), country.getString("DialingCode"), country
							.getString("InternationalPrefix"), country.getString("Name"), country.getString("NationalPrefix")));
				}
			} catch (JSONException e) {
				setErrorCode(-1);
			}
		}
	}

}
