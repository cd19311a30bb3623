/*
 * Decodes the server's reply to an address book match request into a response code, error message,
 * echoed packet id and an array of matched contacts. The echoed PacketId serves as the match id.
 * It is the same value AddressbookMatchesRequest sends and reports, so dispatch can pair the reply
 * with its request. Both getResponseCode and getResultCode report the decoded response code.
 */
package com.fenvevan.client.socket.packet.friendsuggest;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.SearchResponse;
import com.fenvevan.client.socket.packet.friendsuggest.entities.AddressbookMatchContact;

public class AddressbookMatchesResponse extends SearchResponse {

	/**
	 * Response code for this request
	 */
	private int responseCode;
	
	/**
	 * Response error message associated with the {@link #responseCode}
	 */
	private String responseErrorMessage;
	
	/**
	 * Identifier of the originating request packet
	 */
	private long packetId;
	
	/**
	 * Addressbook matches contact list
	 */
	private AddressbookMatchContact[] addressbookMatchContact;

	public AddressbookMatchesResponse(int packetType) {
		super(packetType);
	}

	public AddressbookMatchContact[] getAddressbookMatchContact() {
		return addressbookMatchContact;
	}

	@Override
	public long getMatchId() {
		return packetId;
	}
	
	public long getPacketId() {
		return packetId;
	}

	/**
	 * Returns the server response code for this message.
	 *
	 * @return the server response code
	 */
	@Override
	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseErrorMessage() {
		return responseErrorMessage;
	}
	
	@Override
	public int getResultCode() {
		return responseCode;
	}

	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		
		// These header fields use opt lookups, so a missing one does not stop decoding.
		this.packetId = json.optLong("PacketId");
		this.responseCode = json.optInt("ResponseCode");
		this.responseErrorMessage = json.optString("ResponseErrorMessage");

		// Matches is required: without it getJSONArray throws and no contacts are decoded.
		JSONArray addressbookMatches = json.getJSONArray("Matches");

		// There is one slot per match. UserId, FirstName and LastName are read with getString, so
		// a match lacking one throws out of onDecode and leaves the remaining slots null.
		this.addressbookMatchContact = new AddressbookMatchContact[addressbookMatches.length()];
		for (int i = 0; i < addressbookMatches.length(); ++i) {
			JSONObject addressbookMatchEntityJsonItem = addressbookMatches.getJSONObject(i);
			addressbookMatchContact[i] = new AddressbookMatchContact(addressbookMatchEntityJsonItem.getString("UserId"), addressbookMatchEntityJsonItem.getString("FirstName"), addressbookMatchEntityJsonItem.getString("LastName"));
			// DeviceContactId defaults to null and IsAutoFriended to false when the server omits
			// them.
			addressbookMatchContact[i].setDeviceContactId(addressbookMatchEntityJsonItem.optString("DeviceContactId", null));
			addressbookMatchContact[i].setAutoFriended(addressbookMatchEntityJsonItem.optBoolean("IsAutoFriended", false));
		}
	}
}
