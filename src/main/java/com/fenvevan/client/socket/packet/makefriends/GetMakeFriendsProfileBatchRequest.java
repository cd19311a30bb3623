/*
 * Request of type 15 carrying a checkpoint, a take count and a required filter. onEncode writes
 * all three to the JSON after the base fields and messageId.
 */
package com.fenvevan.client.socket.packet.makefriends;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.makefriends.entities.MakeFriendsFilter;

public class GetMakeFriendsProfileBatchRequest extends MakeFriendsPacket 
{
	private int checkpoint;
	private MakeFriendsFilter filter;
	private int take;
	
	public GetMakeFriendsProfileBatchRequest(int checkpoint, int take, MakeFriendsFilter filter) throws NullPointerException {
		super(15);		
		
		this.checkpoint = checkpoint;
		this.take = take;
		this.filter = filter;
		
		// Because a null filter aborts construction, onEncode can call filter.encode() without a
		// null check.
		if (this.filter == null) {
			throw new NullPointerException();
		}
	}
	
	public int getCheckpoint() {
		return this.checkpoint;
	}
	
	public MakeFriendsFilter getFilter() {
		return this.filter;
	}
	
	public int getTake() {
		return this.take;
	}
	
	@Override
	protected void onEncode(JSONObject json) throws JSONException {
		super.onEncode(json);
		
		json.put("checkpoint", checkpoint);
		json.put("take", take);
		json.put("filter", new JSONObject(filter.encode()));
	}
}
