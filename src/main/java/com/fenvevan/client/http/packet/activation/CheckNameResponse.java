/*
 * Parses the JSON reply to a name check, once the base parse reports no error. It reads the
 * integer "Result" into the result code and appends each string of the "Suggestions" array to a
 * vector, in array order. A missing key sets error code -1.
 */
package com.fenvevan.client.http.packet.activation;

import com.fenvevan.client.http.packet.GenericRestResponse;
import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

import java.util.Vector;

public class CheckNameResponse extends GenericRestResponse {

	private int resultCode;
	/**
	 * Created empty in the constructor, so getSuggestions never returns null; strings added before
	 * a parse failure stay in it.
	 */
	private Vector suggestions;

	public CheckNameResponse() {
		super(2);
		suggestions = new Vector();
	}

	@Override
	public int getResultCode() {
		return resultCode;
	}

	@Override
	public int getSubSystem() {
		return 0;
	}

	public Vector getSuggestions() {
		return suggestions;
	}

	@Override
	public void parseResponse(final String jsonString) {
		super.parseResponse(jsonString);

		// When the base parse flags an error this is skipped, and resultCode stays 0.
		if (!hasError()) {
			try {
				JSONObject json = new JSONObject(jsonString);
				resultCode = json.getInt("Result");
				JSONArray suggestionArray = json.getJSONArray("Suggestions");

				for (int i = 0; i < suggestionArray.length(); i++) {
					suggestions.addElement(suggestionArray.getString(i));
				}
			} catch (JSONException e) {
				setErrorCode(-1);
			}
		}
	}

}
