/*
 * Response to adding members to a group chat, type 6, which GroupChat.create builds for that type.
 * After the shared response fields are decoded, the possibly absent AddUserResults array is handed
 * unchanged to UserResults.decode to fill the per-user results.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 * GroupChatResponse with the result of all the new users added to the group
 * 
 **/

public class AddGroupMembersResponse extends GroupChatResponse {
	
	private static final int PACKET_TYPE = 6;

	private UserResults[] results;

    public AddGroupMembersResponse() {
		super(PACKET_TYPE);
    }
	
    public UserResults [] getResults() {
    	return results;
    }

	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		JSONArray results = json.optJSONArray("AddUserResults");
		this.results = UserResults.decode(results);
    }
}
