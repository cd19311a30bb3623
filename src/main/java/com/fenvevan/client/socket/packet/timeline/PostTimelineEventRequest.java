/*
 * Posts a text status to the timeline as packet type 3, answered by type 4. onEncode adds
 * StatusMessage to the base fields.
 */
package com.fenvevan.client.socket.packet.timeline;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class PostTimelineEventRequest extends TimelinePacket {
    private String statusMessage;

    public PostTimelineEventRequest(String statusMessage) {
	super(3);

	this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
	return statusMessage;
    }

    @Override
    public void onEncode(JSONObject jsonObject) throws JSONException {
	super.onEncode(jsonObject);

	// MessageEvent reads its status back from an event payload under this same key.
	jsonObject.put("StatusMessage", statusMessage);
    }

    public void setStatusMessage(String statusMessage) {
	this.statusMessage = statusMessage;
    }
}
