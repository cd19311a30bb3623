/*
 * Builds the JSON request that uploads a user's address book contacts. The constructor copies the
 * generated message id into a numeric packet id. That id is sent as PacketId and returned as the
 * match id, so the UploadAddressbookResponse carrying the same PacketId can be paired with this
 * request.
 */
package com.fenvevan.client.socket.packet.addressbook;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.GenericPacket;
import com.fenvevan.client.socket.packet.addressbook.entities.AddressbookContact;

public class UploadAddressbookRequest extends GenericPacket {

    private long packetId;
    private AddressbookContact[] addressbookContacts;
    private String userId;
    private String countryCode;
    private boolean mustReplaceAddressBook;

    public UploadAddressbookRequest(AddressbookContact[] addressbookContacts,
						           	String userId,
						           	String countryCode,
						           	boolean mustReplaceAddressBook) {

    	super(AddressbookPacketType.UPLOAD_ADDRESSBOOK);

        // This works because generateMessageId yields a decimal counter string, so "7" becomes 7;
        // the value stays fixed even if the message id is refreshed later.
        packetId = Long.parseLong(messageId);
        this.addressbookContacts = addressbookContacts;
        this.userId = userId;
        this.countryCode = countryCode;
        this.mustReplaceAddressBook = mustReplaceAddressBook;
    }

    public long getMatchId() {
        return packetId;
    }

    public long getPacketId() {
        return this.packetId;
    }

    public void onEncode(JSONObject obj) throws JSONException {
        super.onEncode(obj);

        obj.put("UserId", userId);
        obj.put("CountryCode", countryCode);
        obj.put("MustReplaceAddressBook", mustReplaceAddressBook);
        obj.put("PacketId", packetId);

        // Contacts keep their array order. addressbookContacts must be non-null, and each contact
        // encodes its own entries.
        JSONArray contacts = new JSONArray();

        // Convert contact array to JSON format
        for (int i = 0; i < addressbookContacts.length; i++) {
            contacts.put(addressbookContacts[i].encode());
        }
        obj.putOpt("Contacts", contacts);
    }
}
