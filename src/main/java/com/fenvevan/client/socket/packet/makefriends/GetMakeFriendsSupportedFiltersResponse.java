/*
 * Response of type 26 whose filter list is filled by MakeFriendsFilter.parseList.
 */
package com.fenvevan.client.socket.packet.makefriends;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.makefriends.entities.MakeFriendsFilter;

import java.util.Vector;

public class GetMakeFriendsSupportedFiltersResponse extends MakeFriendsResponsePacket
{	
	private Vector filters = new Vector();
	
	public GetMakeFriendsSupportedFiltersResponse() {
		super(26);
	}	
	
	public Vector getFilters() {
		return this.filters;
	}
	
	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		
		// parseList receives the whole reply object, and its result replaces the initial empty
		// Vector whatever the status is.
		this.filters = MakeFriendsFilter.parseList(json);
	}
}
