/*
 * Turns a JSON array of language objects into Language instances held in a vector, once the base
 * parse reports no error. Each object supplies "Name" and "Code".
 */
package com.fenvevan.client.http.packet.activation;

import com.fenvevan.client.http.Language;
import com.fenvevan.client.http.packet.GenericRestResponse;
import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

import java.util.Vector;

/**
 * The GetLanguagesResponse contains a list of Language objects.
 */
public class GetLanguagesResponse extends GenericRestResponse {

	/**
	 * Created in the constructor, so getLanguages never returns null.
	 */
	private Vector languages;

	/**
	 * Constructs a GetLanguagesResponse object.
	 */
	public GetLanguagesResponse() {
		super(4);
		languages = new Vector();
	}

	public Vector getLanguages() {
		return languages;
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
				JSONArray languageList = new JSONArray(jsonString);

				for (int i = 0; i < languageList.length(); i++) {
					JSONObject language = languageList.getJSONObject(i);
					// Name is passed before Code. A missing key ends the loop with error -1, and
					// languages already added stay in the vector.
					languages.addElement(new Language(language.getString("Name"), language.getString("Code")));
				}
			} catch (JSONException e) {
				setErrorCode(-1);
			}
		}
	}

}
