/*
 * Wraps an org.json array and turns each org.json exception into this package's checked
 * JSONException. Values going in are unwrapped with JSONObject.unwrap, and values read by get are
 * wrapped with JSONObject.wrap. Callers therefore see only this package's types, while org.json
 * holds only its own.
 */
package com.fenvevan.client.json;

import java.util.ArrayList;
import java.util.Collection;

/**
 * JSON array of the client library: a thin wrapper that hands on to org.json.JSONArray.
 */
public class JSONArray {

	/**
	 * Package-private so that JSONObject.unwrap can hand the inner array straight to org.json.
	 */
	final org.json.JSONArray json;

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	public JSONArray(String source) throws JSONException {
		try {
			json = new org.json.JSONArray(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray(Collection values) {
		ArrayList<Object> list = new ArrayList<Object>();
		// A null collection gives an empty array; each element is unwrapped first, so wrappers
		// nested in the collection are stored as the org.json values they hold.
		if (values != null) {
			for (Object value : values) {
				list.add(JSONObject.unwrap(value));
			}
		}
		json = new org.json.JSONArray(list);
	}

	JSONArray(org.json.JSONArray json) {
		this.json = json;
	}

	public int length() {
		return json.length();
	}

	public Object get(int index) throws JSONException {
		try {
			return JSONObject.wrap(json.get(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String getString(int index) throws JSONException {
		try {
			return json.getString(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		try {
			return new JSONObject(json.getJSONObject(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray put(Object value) {
		json.put(JSONObject.unwrap(value));
		return this;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
