package com.fenvevan.client.socket.packet.friendsuggest;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.GenericPacket;

/**
 * This class represents a viral loop request.
 * 
 */
public class ViralLoopRequest extends GenericPacket {
	
	/* first name */
	private String firstname;
	
	/* last name */
	private String lastname;
	
	/* invited msisdn */
	private String msisdn;
	
	/* display name */
	private String displayname;
	
	/* country code */
	private String countryCode;
	
	/* persistent id */
	private long packetId = Long.parseLong(super.messageId);
	
	/**
	 * Creates a new {@link ViralLoopRequest} instance.
	 * @param firstname the first name
	 * @param lastname the last name
	 * @param msisdn invited msisdn
	 * @param displayname the user's display name
	 * @param countryCode the user's country code
	 */
	public ViralLoopRequest(String firstname, String lastname, String msisdn, String displayname, String countryCode) {
		// After this super call the packetId field is parsed from messageId, so a non-numeric id
		// throws NumberFormatException during construction.
		super(FriendSuggestPacketType.VIRAL_LOOP);
		
		this.firstname = firstname;
		this.lastname = lastname;
		this.msisdn = msisdn;
		this.displayname = displayname;
		this.countryCode = countryCode;		
	}

	@Override
	public long getMatchId() {
		return packetId;
	}
	
	public long getPacketId() {
		return packetId;
	}
	
	@Override
	public void onEncode(JSONObject json) throws JSONException {
		super.onEncode(json);
		// putOpt drops any null name, msisdn or country code, so those keys are just absent;
		// PacketId is always sent and doubles as the match id.
		json.putOpt("FirstName", this.firstname);
		json.putOpt("LastName", this.lastname);
		json.putOpt("InvitedMsisdn", this.msisdn);
		json.putOpt("DisplayName", this.displayname);
		json.putOpt("CountryCode", this.countryCode);
		json.put("PacketId", this.packetId);
	}

}
