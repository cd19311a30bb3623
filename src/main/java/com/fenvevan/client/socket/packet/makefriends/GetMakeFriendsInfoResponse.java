/*
 * Response of type 14 that parses an "info" object into a MakeFriendsInfo after decoding the base
 * status fields.
 */
package com.fenvevan.client.socket.packet.makefriends;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.makefriends.entities.MakeFriendsInfo;

public class GetMakeFriendsInfoResponse extends MakeFriendsResponsePacket 
{
	private MakeFriendsInfo makeFriendsInfo;	
	
	public GetMakeFriendsInfoResponse() {
		super(14);
	}
	
	public MakeFriendsInfo getMakeFriendsInfo() {
		return this.makeFriendsInfo;
	}
	
	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		
		// getJSONObject throws when "info" is absent, so the decode fails and getMakeFriendsInfo
		// keeps returning null.
		JSONObject infoObj = json.getJSONObject("info");
		
		this.makeFriendsInfo = new MakeFriendsInfo();
		this.makeFriendsInfo.parse(infoObj);
	}
}
