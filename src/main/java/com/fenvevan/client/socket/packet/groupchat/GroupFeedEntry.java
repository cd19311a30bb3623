/*
 * One entry of a group history feed: its FeedId plus a GroupChat payload built by GroupChat.create
 * from PacketType and filled from FeedPayload. An unknown packet type leaves the payload null and
 * FeedPayload unread.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class GroupFeedEntry {
	private int feedId;
	private GroupChat payload;

	protected void decode(JSONObject json) throws JSONException {
		this.feedId = json.getInt("FeedId");
		this.payload = (GroupChat) GroupChat.create(json.getInt("PacketType"));
		if (this.payload != null) {
			this.payload.parse(json.getJSONObject("FeedPayload"));
		}
	}

	public int getFeedId() {
		return this.feedId;
	}
	
	public GroupChat getPayload() {
		return this.payload;
	}
}
