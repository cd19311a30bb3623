/*
 * Wraps an org.json object and turns each org.json exception into this package's checked
 * JSONException. The static unwrap and wrap helpers, shared with JSONArray, are the only crossing
 * point between the two type families. Put, putOpt and JSONArray unwrap on the way in, while get,
 * getJSONArray and getJSONObject wrap on the way out. The typed scalar getters and the opt methods
 * hand straight to org.json, and keys adapts its iterator to an Enumeration.
 */
package com.fenvevan.client.json;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * JSON object of the client library: a thin wrapper that hands on to org.json.JSONObject, with
 * keys() as an Enumeration.
 */
public class JSONObject {

	/**
	 * Package-private so that JSONArray and unwrap can reach the inner org.json object.
	 */
	final org.json.JSONObject json;

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	public JSONObject(String source) throws JSONException {
		try {
			json = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * Used by wrap and the getters: it stores the given org.json object itself, so the new wrapper
	 * and the parent share it.
	 */
	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	/** Unwraps a value of this package for org.json. */
	static Object unwrap(Object value) {
		// Only the two wrapper types are replaced; strings, numbers, booleans, null and anything
		// else pass through unchanged.
		if (value instanceof JSONObject) {
			return ((JSONObject) value).json;
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).json;
		}
		return value;
	}

	/** Wraps an org.json value in the types of this package. */
	static Object wrap(Object value) {
		// The mirror of unwrap. For example, an org.json.JSONArray read by get comes back as a new
		// JSONArray around that same array, so changes made through it show in this object.
		if (value instanceof org.json.JSONObject) {
			return new JSONObject((org.json.JSONObject) value);
		}
		if (value instanceof org.json.JSONArray) {
			return new JSONArray((org.json.JSONArray) value);
		}
		return value;
	}

	/**
	 * The result is a plain Object, so callers test it with instanceof against this package's
	 * JSONObject and JSONArray, never org.json's.
	 */
	public Object get(String name) throws JSONException {
		try {
			return wrap(json.get(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String getString(String name) throws JSONException {
		try {
			return json.getString(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int getInt(String name) throws JSONException {
		try {
			return json.getInt(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public long getLong(String name) throws JSONException {
		try {
			return json.getLong(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean getBoolean(String name) throws JSONException {
		try {
			return json.getBoolean(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public double getDouble(String name) throws JSONException {
		try {
			return json.getDouble(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray getJSONArray(String name) throws JSONException {
		try {
			return new JSONArray(json.getJSONArray(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject getJSONObject(String name) throws JSONException {
		try {
			return new JSONObject(json.getJSONObject(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean has(String name) {
		return json.has(name);
	}

	public String optString(String name) {
		return json.optString(name);
	}

	public String optString(String name, String fallback) {
		return json.optString(name, fallback);
	}

	public int optInt(String name) {
		return json.optInt(name);
	}

	public int optInt(String name, int fallback) {
		return json.optInt(name, fallback);
	}

	public long optLong(String name) {
		return json.optLong(name);
	}

	public long optLong(String name, long fallback) {
		return json.optLong(name, fallback);
	}

	public boolean optBoolean(String name) {
		return json.optBoolean(name);
	}

	public boolean optBoolean(String name, boolean fallback) {
		return json.optBoolean(name, fallback);
	}

	/**
	 * Gives null, not an empty array, when the name is missing or holds no array, so callers must
	 * test for null.
	 */
	public JSONArray optJSONArray(String name) {
		org.json.JSONArray a = json.optJSONArray(name);
		return a == null ? null : new JSONArray(a);
	}

	public JSONObject optJSONObject(String name) {
		org.json.JSONObject o = json.optJSONObject(name);
		return o == null ? null : new JSONObject(o);
	}

	/** A null value removes the name. */
	public JSONObject put(String name, Object value) throws JSONException {
		try {
			json.put(name, unwrap(value));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	/**
	 * The primitive overloads skip unwrap, since a primitive can never be a wrapper.
	 */
	public JSONObject put(String name, int value) throws JSONException {
		try {
			json.put(name, value);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	public JSONObject put(String name, long value) throws JSONException {
		try {
			json.put(name, value);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	public JSONObject put(String name, boolean value) throws JSONException {
		try {
			json.put(name, value);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	/** Puts the value only when both name and value are not null. */
	public JSONObject putOpt(String name, Object value) throws JSONException {
		try {
			json.putOpt(name, unwrap(value));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	/**
	 * Each call makes one enumeration over a fresh org.json key iterator; it cannot be restarted,
	 * so call keys again for a second pass.
	 */
	public Enumeration keys() {
		final Iterator<String> it = json.keys();
		return new Enumeration() {
			@Override
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			@Override
			public Object nextElement() {
				return it.next();
			}
		};
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
