/*
 * Reads the "EmbeddingId" string from a JSON reply once the base parse reports no error. A missing
 * field sets error code -1 instead.
 */
package com.fenvevan.client.http.packet.activation;

import com.fenvevan.client.http.packet.GenericRestResponse;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class DeviceEmbeddingResponse extends GenericRestResponse {

	/**
	 * Stays null until a parse succeeds, so getEmbeddingId returns null after a failed or skipped
	 * parse.
	 */
	private String embeddingId;

	public DeviceEmbeddingResponse() {
		super(7);
	}

	public String getEmbeddingId() {
		return embeddingId;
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
				JSONObject json = new JSONObject(jsonString);
				embeddingId = json.getString("EmbeddingId");
			} catch (JSONException e) {
				setErrorCode(-1);
			}
		}
	}
}
