package com.fenvevan.client.socket.packet;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.protocol.util.MXitCharSet;

/**
 * Base of the objects that write themselves as JSON: subclasses add their fields in onEncode.
 */
public abstract class JsonFactory {

	public JsonFactory() {
	}

	protected void onEncode(JSONObject json) throws JSONException {
	}

	/**
	 * Returns the JSON text; a field that cannot be written leaves out the fields after it.
	 */
	public String encode() {
		JSONObject json = new JSONObject();
		try {
			onEncode(json);
		} catch (JSONException e) {
			// the fields written so far are kept
		}
		return json.toString();
	}

	/**
	 * Returns the UTF-8 bytes of encode().
	 */
	public byte[] encodeBinary() {
		return MXitCharSet.getUtf8Bytes(encode());
	}
}
