package com.fenvevan.client.socket.packet.makefriends;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 * Base for make friends responses. Holds the status and message from the reply.
 */
public class MakeFriendsResponsePacket extends MakeFriendsPacket 
{	
	private int status;
	private String statusMessage;
	
	public MakeFriendsResponsePacket(int type) {
		super(type);
	}
	
	@Override
	public int getResultCode() {
		// statuses 99 and 98 are reported as errors, everything else as success
		return this.status == 99 || this.status == 98 ? this.status : 0; 
	}
	
	public int getStatus() {
		return this.status;
	}
	
	public String getStatusMessage() {
		return this.statusMessage;
	}
	
	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		
		// messageId and statusMessage are optional; without a messageId the packet keeps its own,
		// which matches no request. "status" is required and getInt throws without it.
		this.messageId = json.optString("messageId", this.messageId);
		this.status = json.getInt("status");
		this.statusMessage = json.optString("statusMessage");
	}
}
