/*
 * Base response that carries a numeric response code and an error message read from JSON, plus a
 * factory for its concrete subtypes.
 */
package com.fenvevan.client.socket.packet;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.friendsuggest.AddressbookMatchesResponse;
import com.fenvevan.client.socket.packet.friendsuggest.ViralLoopResponse;

public class SearchResponse extends GenericPacket {

	private int responseCode;

	private String errorMessage;

	public SearchResponse(int packetType) {
		super(packetType);
	}

	public static SearchResponse create(int packetType) {
		SearchResponse packet = null;

		// Types 2 and 5 both build AddressbookMatchesResponse with the given type, 4 builds
		// ViralLoopResponse, and any other type yields null.
		switch (packetType) {
		case 2:
		case 5:
			packet = new AddressbookMatchesResponse(packetType);
			break;
		case 4:
			packet = new ViralLoopResponse();
			break;
		}

		return packet;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public long getMatchId() {
		return -1;
	}

	public int getResponseCode() {
		return (int) responseCode;
	}

	/**
	 * Overrides the base class's fixed -1 with the decoded code.
	 */
	public int getResultCode() {
		return responseCode;
	}

	/**
	 * Runs after parse has already set the packet type.
	 */
	public void onDecode(JSONObject obj) throws JSONException {
		super.onDecode(obj);

		responseCode = (int) obj.optInt("ResponseCode");
		errorMessage = obj.optString("ResponseErrorMessage");
	}
}
