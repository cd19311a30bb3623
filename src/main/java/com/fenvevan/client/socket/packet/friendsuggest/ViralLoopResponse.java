package com.fenvevan.client.socket.packet.friendsuggest;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.SearchResponse;

public class ViralLoopResponse extends SearchResponse {

	/**
	 * Response code for this request
	 */
	private int responseCode;
	
	/**
	 * Response error message associated with the {@link #responseCode}
	 */
	private String responseErrorMessage;
	
	/**
	 * Identifier of the originating request packet
	 */
	private long packetId;

	/**
	 * Creates a new {@link ViralLoopResponse} instance.
	 */
	public ViralLoopResponse() {
		super(FriendSuggestPacketType.VIRAL_LOOP_RESPONSE);
	}

	@Override
	public long getMatchId() {
		// The PacketId echoed by the server, for pairing with ViralLoopRequest.getPacketId.
		return packetId;
	}
	
	public long getPacketId() {
		return packetId;
	}

	/**
	 * Returns the server response code for this message.
	 *
	 * @return the server response code
	 */
	@Override
	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseErrorMessage() {
		return responseErrorMessage;
	}
	
	@Override
	public int getResultCode() {
		return responseCode;
	}

	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		
		// Absent fields never fail the decode: the id and code fall back to 0 and the message to
		// an empty string.
		this.packetId = json.optLong("PacketId");
		this.responseCode = json.optInt("ResponseCode");
		this.responseErrorMessage = json.optString("ResponseErrorMessage");
	}

}
