/*
 * Response to an address book upload; besides the response code and message, it decodes PacketId
 * and uses it as the match id to pair with the request.
 */
package com.fenvevan.client.socket.packet.addressbook;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.SearchResponse;

public class UploadAddressbookResponse extends SearchResponse {

    private long packetId;

    public UploadAddressbookResponse() {
    	super(AddressbookPacketType.UPLOAD_ADDRESSBOOK_RESPONSE);
    }

    /*****************************************************
                      Getters & Setters
     *****************************************************/

    public long getPacketId() {
        return this.packetId;
    }

    public long getMatchId() {
        return this.getPacketId();
    }

    public void onDecode(JSONObject obj) throws JSONException {
        super.onDecode(obj);

        // Read after the superclass fields; a missing PacketId falls back to optLong's default.
        packetId = obj.optLong("PacketId");
    }
}
