/*
 * Response of type 10 that parses a required "settings" object into MakeFriendsUserSettings.
 */
package com.fenvevan.client.socket.packet.makefriends;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.makefriends.entities.MakeFriendsUserSettings;

public class GetMakeFriendsSettingsResponse extends MakeFriendsResponsePacket 
{
	private MakeFriendsUserSettings settings = null;
	
	public GetMakeFriendsSettingsResponse() {
		super(10);
	}	
	
	public MakeFriendsUserSettings getSettings() {
		return this.settings;
	}
	
	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		
		// Unlike the profile responses, "settings" is required: getJSONObject throws when it is
		// absent, and getSettings then stays null.
		JSONObject obj = json.getJSONObject("settings");

		this.settings = new MakeFriendsUserSettings();
		this.settings.parse(obj);
	}
}
