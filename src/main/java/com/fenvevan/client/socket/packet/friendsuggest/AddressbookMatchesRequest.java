package com.fenvevan.client.socket.packet.friendsuggest;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.GenericPacket;

/**
 * This class represents a get addressbook matches request.
 * 
 */
public class AddressbookMatchesRequest extends GenericPacket {
	
	/* user id*/
	private String userId;
	
	/* persistent id*/
	private long packetId = Long.parseLong(super.messageId);
	
	/**
	 * Creates a new {@link AddressbookMatchesRequest} instance.
	 * @param userId user id
	 */
	public AddressbookMatchesRequest(String userId) {
		// The packetId field initializer runs after this super call returns and parses the
		// messageId it set, so a non-numeric id throws NumberFormatException here.
		super(FriendSuggestPacketType.GET_ADDRESSBOOK_MATCHES);
		this.userId = userId;
	}

	@Override
	public long getMatchId() {
		// The same value is sent as PacketId, so a response echoing it can be paired with this
		// request.
		return packetId;
	}
	
	public long getPacketId() {
		return packetId;
	}
	
	@Override
	public void onEncode(JSONObject json) throws JSONException {
		super.onEncode(json);
		json.putOpt("UserId", this.userId);
		json.put("PacketId", this.packetId);
	}

}
