/*
 * Response of packet type 23 carrying an event id; a missing EventId decodes as null rather than
 * failing.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class SendMediaMessageResponse extends GroupChatResponse {

    private static final int PACKET_TYPE = 23;

    private String eventId;

    public SendMediaMessageResponse() {
        super(PACKET_TYPE);
    }

    public String getEventId() {
        return eventId;
    }

    public void onDecode(JSONObject json) throws JSONException {
        super.onDecode(json);
        eventId = json.optString("EventId", null);
    }
}
