package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 * This class serves as the base for all other responses sent by the server in response to action requests.
 * 
 */
public class GroupChatResponse extends GroupChat {

	private String errorMessage;

	private int result;

	/**
	 * Creates a new {@link GroupChatResponse} instance
	 * 
	 * @param packetType
	 *            The type of GroupChatResponse to create
	 */
	public GroupChatResponse(int packetType) {
		super(packetType);
	}

	/**
	 * Returns the error message for failed GroupChat packet request.
	 * 
	 * @return the error message
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * Returns the integer result of the request.
	 * 
	 * @return the integer result
	 */
	public int getResult() {
		return this.result;
	}

	@Override
	public int getResultCode() {
		// GetGroupInfoResponse reads a result of 0 as success.
		return getResult();
	}

	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		// Response and its Result are required, and a missing one throws and fails the whole
		// decode; ErrorMessage defaults to an empty string.
		JSONObject response = json.getJSONObject("Response");
		this.errorMessage = response.optString("ErrorMessage", "");
		this.result = response.getInt("Result");
	}

}
