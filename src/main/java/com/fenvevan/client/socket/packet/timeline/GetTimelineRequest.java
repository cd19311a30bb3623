/*
 * Builds the client request for a page of timeline events, as packet type 1, which
 * TimelinePacket.create answers with type 2. The constructors fill the fields and onEncode appends
 * them to the JSON that the base classes start. The 4-argument constructor leaves subscribe false.
 * Only the 5-argument one can set it, since subscribe has no setter.
 */
package com.fenvevan.client.socket.packet.timeline;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class GetTimelineRequest extends TimelinePacket {
    /** Porfile Newsfeed Requests    */
    public static final int TYPE_NEWSFEED = 0;
 
    /** Own Timeline Requests    */
    public static final int TYPE_TIMELINE = 1;
 
    private String userId;
    private int count;
    private String eventId;
    /**
     * Meant to be TYPE_NEWSFEED or TYPE_TIMELINE, but neither the constructor nor the setter
     * checks it, so any int is encoded as is.
     */
    private int type;
    private boolean subscribe;

    public GetTimelineRequest(String userId, int count, String eventId, int type){
        super(1);

        this.userId = userId;
        this.count = count;
        this.eventId = eventId;
        this.type = type;
    }

    public GetTimelineRequest(String userId, int count, String eventId, int type, boolean subscribe){
        this(userId, count, eventId, type);

        this.subscribe = subscribe;
    }

    public int getCount() {
        return count;
    }

    public String getEventId() {
        return eventId;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public void onEncode(JSONObject jsonObject) throws JSONException {
        // Keeps the base class's keys, ClientEventId among them, in the same object, and these
        // five are added beside them.
        super.onEncode(jsonObject);

        jsonObject.put("UserId", userId);
        jsonObject.put("Count", count);
        jsonObject.put("EventId", eventId);
        jsonObject.put("Type", type);
        jsonObject.put("Subscribe", subscribe);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
