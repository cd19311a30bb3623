/*
 * An avatar change event (event type 2, DisplayType 2 in GetTimelineResponse) whose payload
 * carries the new avatar id under AvatarId.
 */
package com.fenvevan.client.socket.packet.timeline.events;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class ProfileAvatarUpdateEvent extends TimelineEvent {
    private String avatarId;

    public ProfileAvatarUpdateEvent() {
	super(2);
    }

    public String getAvatarId() {
	return avatarId;
    }

    @Override
    protected void onEncodePayload(JSONObject jsonObect) throws JSONException {
	super.onEncodePayload(jsonObect);

	jsonObect.put("AvatarId", avatarId);
    }

    @Override
    public void parsePayload(JSONObject payload) {
	try {
	    // On a missing AvatarId the stack trace is printed and avatarId keeps its prior value,
	    // which is null for a fresh event.
	    avatarId = payload.getString("AvatarId");
	} catch (JSONException exp) {
	    exp.printStackTrace();
	}
    }
}
