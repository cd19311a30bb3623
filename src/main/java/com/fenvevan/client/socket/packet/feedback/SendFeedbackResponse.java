package com.fenvevan.client.socket.packet.feedback;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.GenericPacket;

/**
 * This class represents a server response for a {@link SendFeedbackRequest}.
 * The outcome of the operation is indicated by the response code.
 * 
 */
public class SendFeedbackResponse extends GenericPacket {
	
	private int responseCode;

	/**
	 * Creates a new {@link SendFeedbackResponse} instance.
	 */
	public SendFeedbackResponse() {
		super(FeedbackPacketType.SEND_FEEDBACK_RESPONSE);
	}
	
	/**
	 * Helper factory method for creating a packet instance of this class based on the specified packet type identifier.
	 * 
	 * @param packetType the packet type identifier
	 * @return the created packet instance, or null to indicate an unknown type
	 */
	public static SendFeedbackResponse create(int packetType) {
		// Any packet type other than SEND_FEEDBACK_RESPONSE leaves this null, which callers must
		// treat as an unknown type.
		SendFeedbackResponse packet = null;
		switch(packetType) {
			case FeedbackPacketType.SEND_FEEDBACK_RESPONSE:
				packet = new SendFeedbackResponse();
				break;
		}
		return packet;
	} 

	@Override
	public long getMatchId() {
		// Always -1; no id is read from the payload to match a request on.
		return -1;
	}
	
	/**
	 * Returns the server response code for this message.
	 *
	 * @return the server response code
	 */
	public int getResponseCode() {
		return responseCode;
	}
	
	@Override
	public int getResultCode() {
		// the eventual overall outcome of the command
		// as returned by this.responseCode
		return this.responseCode;
	}

	
	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		// getInt throws JSONException when ResponseCode is missing or not numeric, so decoding
		// fails rather than falling back to 0.
		this.responseCode = json.getInt("ResponseCode");
	}

}
