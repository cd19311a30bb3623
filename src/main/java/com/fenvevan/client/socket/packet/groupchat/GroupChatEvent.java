package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 * This is the base class for the GroupChat event packets, and is itself derived from GroupChat. The class defines a
 * couple of standard fields that are common to this class of packets.
 * 
 */

public class GroupChatEvent extends GroupChat {

	private String eventId;

	/**
	 * Creates a new {@link GroupChatEvent} instance
	 */
	public GroupChatEvent(int packetType) {
		// Takes only the packet type; userId and groupId are left for onDecode to fill.
		super(packetType);
	}

	/**
	 * Returns the event id of this packet.
	 * 
	 * @return the event id, which may be null
	 */
	public String getEventId() {
		return this.eventId;
	}

	/**
	 * Sets the event Id for this packet
	 * 
	 * @param eventId the event Id
	 */
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		// EventId is optional on input and ends up null when missing.
		this.eventId = json.optString("EventId", null);
	}

	@Override
	public void onEncode(JSONObject json) throws JSONException {
		super.onEncode(json);
		json.put("EventId", this.eventId);
	}

}
