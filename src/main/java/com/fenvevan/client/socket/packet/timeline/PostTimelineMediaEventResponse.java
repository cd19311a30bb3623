/*
 * Reply to a media post (type 8). Its onDecode only defers to TimelinePostResponsePacket, which
 * reads ErrorCode, ClientEventId and an optional ActivityId.
 */
package com.fenvevan.client.socket.packet.timeline;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class PostTimelineMediaEventResponse extends TimelinePostResponsePacket {
    public PostTimelineMediaEventResponse() {
	super(8);
    }

    @Override
    public void onDecode(JSONObject jsonObject) throws JSONException {
	super.onDecode(jsonObject);
    }
}
