/*
 * Request of type 7 that sends an aboutMe string, which must not be null.
 */
package com.fenvevan.client.socket.packet.makefriends;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class SetMakeFriendsProfileRequest extends MakeFriendsPacket 
{
	private String aboutMe;		
	
	public SetMakeFriendsProfileRequest(String aboutMe) throws NullPointerException  {
		super(7);		
		
		this.aboutMe = aboutMe;
		
		// Rejecting null here means a request that onEncode writes always carries an aboutMe
		// value.
		if (this.aboutMe == null) {
			throw new NullPointerException();
		}
	}
	
	public String getAboutMe() {
		return this.aboutMe;
	}
	
	@Override
	protected void onEncode(JSONObject json) throws JSONException {
		super.onEncode(json);
		
		
		json.put("aboutMe", aboutMe);
	}
}
