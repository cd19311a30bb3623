/*
 * Base of the timeline event types; it holds the fields every event shares and splits each event's
 * JSON into header keys and a nested Payload object. parse reads the header, then hands Payload to
 * parsePayload. onEncode writes the header, then lets onEncodePayload fill Payload. Subclasses
 * override only the two payload hooks.
 */
package com.fenvevan.client.socket.packet.timeline.events;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.JsonFactory;

public class TimelineEvent extends JsonFactory {
    /**
     * Set only by parse; both constructors leave it at 0.
     */
    private int displayType;
    /**
     * Fixed by the subclass constructor; it is neither parsed nor encoded.
     */
    private int eventType;
    private String eventId;
    private long epochTime;
    private String userId;
    private String clientEventId;

    public TimelineEvent(int eventType) {
        this.eventType = eventType;
    }

    public TimelineEvent(int eventType, String eventId, long epochTime,
            String userId, String clientEventId) {
        this.eventType = eventType;
        this.eventId = eventId;
        this.epochTime = epochTime;
        this.userId = userId;
        this.clientEventId = clientEventId;
    }

    /**
     * Returns only the payload, as a JSON string, without any header keys.
     */
    public String encodePayload() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        onEncodePayload(jsonObject);

        return jsonObject.toString();
    }

    public String getClientEventId() {
        return clientEventId;
    }

    public final int getDisplayType() {
        return displayType;
    }

    public long getEpochTime() {
        return epochTime;
    }

    public String getEventId() {
        return eventId;
    }

    public final int getEventType() {
        return eventType;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    protected void onEncode(JSONObject jsonObject) throws JSONException {
        super.onEncode(jsonObject);

        // Only these four header keys and Payload are written; DisplayType and the event type are
        // not.
        jsonObject.put("EventId", eventId);
        jsonObject.put("EpochTime", epochTime);
        jsonObject.put("UserId", userId);
        jsonObject.put("ClientEventId", clientEventId);

        JSONObject payload = new JSONObject();
        onEncodePayload(payload);

        jsonObject.put("Payload", payload);
    }

    protected void onEncodePayload(JSONObject jsonObect) throws JSONException {
    }

    /**
     * Reads the keys in this order and stops at the first one missing, swallowing the exception.
     * For example, without UserId, clientEventId and the payload keep their old values and
     * parsePayload is never called. Only ClientEventId is optional.
     */
    public void parse(JSONObject jsonObject) {
        try {
            eventId = jsonObject.getString("EventId");
            displayType = jsonObject.getInt("DisplayType");
            epochTime = jsonObject.getLong("EpochTime");
            userId = jsonObject.getString("UserId");
            clientEventId = jsonObject.optString("ClientEventId");

            JSONObject payload = jsonObject.getJSONObject("Payload");

            parsePayload(payload);
        } catch (JSONException exp) {
        }
    }

    /**
     * Does nothing here; subclasses read their own payload keys.
     */
    public void parsePayload(JSONObject payload) {
    }
}
