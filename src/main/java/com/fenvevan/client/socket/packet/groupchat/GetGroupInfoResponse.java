package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 * GroupChatResponse carrying the description of a group chat.
 * 
 */

public class GetGroupInfoResponse extends GroupChatResponse {
	
	private static final int PACKET_TYPE = 4;
	
	private GroupInfo info;

    public GetGroupInfoResponse() {
		super(PACKET_TYPE);
    }
    
	/**
	 * Allows packet dispatch to properly identify a specialized instance of this class via the given specialized packet
	 * type identifier.
	 * 
	 * @param packetType the integer identifier of the specialized packet type
	 */
	public GetGroupInfoResponse(int packetType) {
		super(packetType);
	}
	
    public GroupInfo getInfo() {
    	return this.info;
    }

	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);

		// info is never null after decode; when the result is not 0 it stays an empty GroupInfo.
		this.info = new GroupInfo();
		// the group info is only present on success
		if(getResult() == 0) {
			// On result 0, GroupInfo is required and getJSONObject throws if it is absent.
			this.info.decode(json.getJSONObject("GroupInfo"));
		} 
    }

}
