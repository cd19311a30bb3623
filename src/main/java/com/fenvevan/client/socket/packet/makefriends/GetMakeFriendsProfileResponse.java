/*
 * Response of type 6 that parses an optional "profile" object after decoding the base status
 * fields.
 */
package com.fenvevan.client.socket.packet.makefriends;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.makefriends.entities.MakeFriendsUserProfile;

public class GetMakeFriendsProfileResponse extends MakeFriendsResponsePacket 
{
	private MakeFriendsUserProfile profile = null;
	
	public GetMakeFriendsProfileResponse() {
		super(6);
	}
		
	public MakeFriendsUserProfile getProfile() {
		return this.profile;
	}
	
	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		
		JSONObject obj = json.optJSONObject("profile");
		
		// optJSONObject returns null when "profile" is missing or is not an object, so getProfile
		// stays null instead of the decode failing.
		if (obj != null) {
			this.profile = new MakeFriendsUserProfile();			
			this.profile.parse(obj);
		}
	}
}
