/*
 * A text status event (event type 1, DisplayType 1 in GetTimelineResponse) whose payload holds
 * only StatusMessage, encoded and parsed under that key.
 */
package com.fenvevan.client.socket.packet.timeline.events;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class MessageEvent extends TimelineEvent {
    private String statusMessage;

    public MessageEvent() {
	super(1);
    }

    public String getStatusMessage() {
	return statusMessage;
    }

    @Override
    protected void onEncodePayload(JSONObject jsonObect) throws JSONException {
	super.onEncodePayload(jsonObect);

	jsonObect.put("StatusMessage", statusMessage);
    }

    @Override
    public void parsePayload(JSONObject payload) {
	try {
	    // A missing StatusMessage becomes the empty string, so after a parse that reaches this
	    // method, getStatusMessage is not null.
	    statusMessage = payload.getString("StatusMessage");
	} catch (JSONException exp) {
	    statusMessage = "";
	}
    }
}
