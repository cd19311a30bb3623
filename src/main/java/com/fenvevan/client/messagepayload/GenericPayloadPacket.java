package com.fenvevan.client.messagepayload;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 * Base payload that reads and writes nothing; subclasses override onDecode and onEncode, while
 * decode and encode stay final.
 */
public class GenericPayloadPacket {

    public void onDecode(JSONObject json) {

    }

    public void onEncode(JSONObject json) throws JSONException {

    }

    /**
     * Decodes the String into this GenericPayloadPacket object
     *
     * @param data
     * @throws JSONException Thrown when the payload String cannot be decoded.
     */
    public final void decode(String data) throws JSONException {
        // Throws JSONException when data is not valid JSON; onDecode itself cannot throw.
        this.onDecode(new JSONObject(data));
    }

    /**
     * Encodes this GenericPayloadPacket object into a JSON object
     *
     * @return a JSON object representing this object.
     * @throws JSONException Thrown when an error occurs during the encoding of this object.
     */
    public final JSONObject encode() throws JSONException {
        JSONObject obj = new JSONObject();

        this.onEncode(obj);

        return obj;
    }
}
