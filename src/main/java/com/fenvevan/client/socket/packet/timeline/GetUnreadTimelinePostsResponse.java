/*
 * Decodes the unread-post count reply (type 6) on top of the common error code and client event
 * id.
 */
package com.fenvevan.client.socket.packet.timeline;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class GetUnreadTimelinePostsResponse extends
		TimelineResponsePacket {
    private int count;

    public GetUnreadTimelinePostsResponse() {
	super(6);
    }

    public int getCount() {
	return count;
    }

    @Override
    public void onDecode(JSONObject jsonObject) throws JSONException {
	super.onDecode(jsonObject);

	// Count is required; if it is absent, getInt throws and count keeps its previous value.
	count = jsonObject.getInt("Count");
    }
}
