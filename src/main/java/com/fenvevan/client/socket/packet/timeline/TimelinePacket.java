/*
 * Base of every timeline packet. It ties a request to its reply through a client event id taken
 * from the generic message id, and its static create maps reply type ids to their response
 * classes.
 */
package com.fenvevan.client.socket.packet.timeline;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.GenericPacket;

public class TimelinePacket extends GenericPacket {

    /**
     * Instance initialisers run after GenericPacket's constructor returns, so this parses whatever
     * messageId holds at that point; a value that is not a decimal int makes construction throw
     * NumberFormatException.
     */
    protected int clientEventId = Integer.parseInt(messageId);
    public TimelinePacket(int packetType) {
	super(packetType);
    }

    /**
     * Only the reply ids 2, 4, 6 and 8 map to a class; any other id returns null.
     */
    public static GenericPacket create(int packetTypeId) {
	TimelineResponsePacket bindPacket = null;

	switch (packetTypeId) {
	case 2:
	    bindPacket = new GetTimelineResponse();
	    break;
	case 4:
	    bindPacket = new PostTimelineEventResponse();
	    break;
	case 6:
	    bindPacket = new GetUnreadTimelinePostsResponse();
	    break;
	case 8:
	    bindPacket = new PostTimelineMediaEventResponse();
	    break;
	}

	return bindPacket;
    }

    public int getClientEventId() {
        return clientEventId;
    }

    @Override
    public long getMatchId() {
	// Widened to long. After a reply is decoded, this is the ClientEventId the server sent back.
	return clientEventId;
    }

    @Override
    public void onEncode(JSONObject jsonObject) throws JSONException {
	super.onEncode(jsonObject);
	
	//reuse the messageId as the clientEventId
	jsonObject.put("ClientEventId", messageId);
    }

    public void setClientEventId(int clientEventId) {
        this.clientEventId = clientEventId;
    }
    
}
