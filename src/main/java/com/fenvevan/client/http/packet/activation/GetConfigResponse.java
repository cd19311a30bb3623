/*
 * Parses a JSON array of objects with "Key" and "Value" fields into a hashtable, once the base
 * parse reports no error. containsKey and getConfigurationValue look up that table, and the latter
 * gives null for unknown keys. A malformed entry sets error code -1, and entries stored before it
 * remain.
 */
package com.fenvevan.client.http.packet.activation;

import com.fenvevan.client.http.packet.GenericRestResponse;
import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

import java.util.Hashtable;

public class GetConfigResponse extends GenericRestResponse {

	/**
	 * Maps key strings to value strings; a key that appears twice keeps its last value, because
	 * put overwrites.
	 */
	private Hashtable configuration;

	public GetConfigResponse() {
		super(6);
		configuration = new Hashtable();
	}

	public boolean containsKey(final String key) {
		return configuration.containsKey(key);
	}

	public Hashtable getConfiguration() {
		return configuration;
	}

	public String getConfigurationValue(final String key) {
		String value = null;

		if (configuration.containsKey(key)) {
			// The cast holds because parseResponse stores only getString results.
			value = (String) configuration.get(key);
		}

		return value;
	}

	@Override
	public int getSubSystem() {
		return 0;
	}

	@Override
	public void parseResponse(final String jsonString) {
		super.parseResponse(jsonString);

		if (!hasError()) {
			try {
				JSONArray entries = new JSONArray(jsonString);

				for (int i = 0; i < entries.length(); i++) {
					JSONObject object = entries.getJSONObject(i);
					configuration.put(object.getString("Key"), object.getString("Value"));
				}
			} catch (JSONException e) {
				setErrorCode(-1);
			}
		}
	}

}
