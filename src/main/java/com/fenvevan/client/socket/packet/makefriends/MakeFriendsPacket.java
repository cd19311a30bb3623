/*
 * Base for make-friends packets, and a factory for their responses. create turns an incoming
 * packet type into a fresh response object and returns null for any type it does not list. Every
 * subclass is matched on its numeric messageId, which onEncode also writes into the outgoing JSON.
 */
package com.fenvevan.client.socket.packet.makefriends;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.GenericPacket;

public class MakeFriendsPacket extends GenericPacket 
{
	public MakeFriendsPacket(int type) {
		super(type);
	}
	
	/**
	 * Returns null for any unlisted type, such as 1 or 20, so callers must check the result. The
	 * declared type is GenericPacket, but every non-null result is a MakeFriendsResponsePacket.
	 */
	public static GenericPacket create(int packetType) {
		MakeFriendsResponsePacket result = null;
		
		switch (packetType) {
			case 6:			
				result = new GetMakeFriendsProfileResponse();
				break;							
			case 2:			
				result = new EnterMakeFriendsResponse();
				break;				
			case 4:			
				result = new ExitMakeFriendsResponse();
				break;	
			case 8:			
				result = new SetMakeFriendsProfileResponse();
				break;
			case 10:			
				result = new GetMakeFriendsSettingsResponse();
				break;
			case 12:			
				result = new SetMakeFriendsSettingsResponse();
				break;
			case 14:			
				result = new GetMakeFriendsInfoResponse();
				break;
			case 16:			
				result = new GetMakeFriendsProfileBatchResponse();				
				break;
			case 18:
				result = new GetMakeFriendsRulesResponse();
				break;
			case 26:
				result = new GetMakeFriendsSupportedFiltersResponse();
				break;
		}
		
		return result;
	}
	
	@Override
	public long getMatchId() {
		// messageId must parse as a long, for requests and every response subclass alike, or
		// NumberFormatException is thrown.
		return Long.parseLong(this.messageId);
	}
	
	@Override
	protected void onEncode(JSONObject json) throws JSONException {
		super.onEncode(json);
		
		json.put("messageId", this.messageId);
	}
}
