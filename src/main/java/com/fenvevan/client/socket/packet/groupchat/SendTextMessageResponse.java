/*
 * Response of packet type 18 carrying an event id; a missing EventId decodes as null rather than
 * failing.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class SendTextMessageResponse extends GroupChatResponse {

    private static final int PACKET_TYPE = 18;

    private String eventId;

    public SendTextMessageResponse() {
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
