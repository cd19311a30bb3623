package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

import java.util.Vector;

/**
 * This class requests the server to add multiple members to a group chat.
 * 
 */
public class AddGroupMembers extends GroupChat {
	
	/**
	 * Request type 5; GroupChat.create maps the reply type 6 to AddGroupMembersResponse.
	 */
	private static final int PACKET_TYPE = 5;
	
	private Vector groupMembers;

	/**
	 * Creates a new {@link AddGroupMembers} instance.
	 */
	public AddGroupMembers(String userId, String groupId) {
		super(PACKET_TYPE, userId, groupId);
	}

	/**
	 * Returns the vector of user IDs to add to the group.
	 * @return a vector of user IDs of the group
	 */
	public Vector getGroupMembers() {
		return groupMembers;
	}

	/**
	 * Overrides base decode with our extra fields from the json object.
	 */
	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		// GroupMembers is required and a missing array throws; every entry must be readable as a
		// string.
		JSONArray groupMembers = json.getJSONArray("GroupMembers");
		this.groupMembers = new Vector();
		for(int index = 0; index < groupMembers.length(); index++) {
			this.groupMembers.addElement(groupMembers.getString(index));
		}
	}

	/**
	 * Overrides base encode with our extra fields from the json object.
	 */
	@Override
	public void onEncode(JSONObject json) throws JSONException {
		super.onEncode(json);
		// Elements are expected to be user ID strings, matching what onDecode reads back.
		json.put("GroupMembers", new JSONArray(this.groupMembers));
	}
    
	/**
	 * Sets the vector of the user IDs of the group.
	 * @param groupMembers the vector of user IDs of the group
	 */
	public void setGroupMembers(Vector groupMembers) {
		// Stored by reference, so later changes to the vector show up in the next encode.
		this.groupMembers = groupMembers;
	}
}
