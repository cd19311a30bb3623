/*
 * Response of type 16 that holds a list of parsed profiles plus a checkpoint and a total profile
 * count read from the reply.
 */
package com.fenvevan.client.socket.packet.makefriends;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.makefriends.entities.MakeFriendsUserProfile;

import java.util.Vector;

public class GetMakeFriendsProfileBatchResponse extends MakeFriendsResponsePacket 
{
	private Vector profiles = new Vector();
	private int totalProfiles;
	/**
	 * Starts at -1, but optInt yields 0 for a missing key, so -1 only survives until onDecode
	 * runs.
	 */
	private int checkpoint = -1;
	
	public GetMakeFriendsProfileBatchResponse() {
		super(16);
	}
	
	public int getCheckpoint() {
		return checkpoint;
	}
	
	public Vector getProfiles() {
		return this.profiles;
	}
	
	public int getTotalProfiles() {
		return totalProfiles;
	}
	
	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		
		this.checkpoint = json.optInt("checkpoint");
		this.totalProfiles = json.optInt("totalProfiles");
		
		// Profiles are parsed only when status is 0. Otherwise getProfiles returns the empty
		// Vector created at construction.
		if (getStatus() == 0) {
			this.profiles = MakeFriendsUserProfile.parseList(json);
		}
	}
}
