/*
 * Common parent of the replies to post requests (types 4 and 8); it adds the id of the created
 * activity to the base error code and client event id.
 */
package com.fenvevan.client.socket.packet.timeline;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class TimelinePostResponsePacket extends TimelineResponsePacket {
    private String activityId;
    private int errorCode;

    public TimelinePostResponsePacket(int packetType) {
	super(packetType);
    }

    public String getActivityId() {
	return activityId;
    }

    @Override
    public void onDecode(JSONObject jsonObject) throws JSONException {
	super.onDecode(jsonObject);

	// Read with optString, so a reply without ActivityId still decodes.
	activityId = jsonObject.optString("ActivityId");
    }
}
