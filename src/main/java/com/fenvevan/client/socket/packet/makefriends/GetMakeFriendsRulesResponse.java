/*
 * Response of type 18 whose rules string is empty until decoded.
 */
package com.fenvevan.client.socket.packet.makefriends;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class GetMakeFriendsRulesResponse extends MakeFriendsResponsePacket 
{
	private String rules = "";
	
	public GetMakeFriendsRulesResponse() {
		super(18);
	}	
	
	public String getRules() {
		return this.rules;
	}
	
	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		
		try {
			// optString returns an empty string for a missing key, so a reply without rules leaves
			// rules empty rather than null.
			this.rules = json.optString("rules");
		}
		catch (Exception e) {
			System.out.println("GetMakeFriendsRulesResponse: ");
			e.printStackTrace();
		}
	}
}
