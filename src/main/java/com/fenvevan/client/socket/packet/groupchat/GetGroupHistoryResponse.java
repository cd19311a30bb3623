/*
 * Decodes a group history reply into the requested count and direction plus an array of feed
 * entries. The feed starts as an empty array, so getFeed and getCount give a usable value even
 * when FeedEntries is absent. getCount reports entries actually received: a request for 20 that
 * returns 5 gives 5, while getRequestedCount gives 20.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class GetGroupHistoryResponse extends GroupChatResponse {
	
	private static final int PACKET_TYPE = 27;
	

	private int requestedCount;
	private int requestedDirection;
	private GroupFeedEntry[] feed;

	public GetGroupHistoryResponse() {
		super(PACKET_TYPE);
		this.feed = new GroupFeedEntry[0];
	}

	public int getCount() {
		return this.feed.length;
	}

	public GroupFeedEntry[] getFeed() {
		return this.feed;
	}

	public int getRequestedCount() {
		return this.requestedCount;
	}

	public int getRequestedDirection() {
		return this.requestedDirection;
	}

	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		this.requestedCount = json.getInt("RequestedCount");
		this.requestedDirection = json.getInt("RequestedDirection");
		JSONArray array = json.optJSONArray("FeedEntries");
		if(array != null) {
			this.feed = new GroupFeedEntry[array.length()];
			for (int i = 0; i < feed.length; ++i) {
				this.feed[i] = new GroupFeedEntry();
				try {
					// A failing entry stays in its slot with whatever fields were read before the
					// error, and the later entries still decode.
					this.feed[i].decode(array.getJSONObject(i));
				} catch (JSONException e) {
					// decode as much as possible
				}
			}
		}
    }
}
