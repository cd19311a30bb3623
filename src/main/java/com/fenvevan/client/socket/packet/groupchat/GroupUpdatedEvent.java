/*
 * Group chat event of packet type 25 listing the group properties that changed, nested under a
 * required PropertiesUpdated object. Each of name, topic and newAvatarId may be absent.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class GroupUpdatedEvent extends GroupChatEvent {

    public static final int PACKET_TYPE = 25;

    private String name;
    private String topic;
    private String newAvatarId;

    public GroupUpdatedEvent() {
        super(PACKET_TYPE);
    }

    public String getName() {
        return name;
    }

    public String getNewAvatarId() {
        return newAvatarId;
    }

    public String getTopic() {
        return topic;
    }

    public void onDecode(JSONObject json) throws JSONException {
        super.onDecode(json);
        JSONObject properties = json.getJSONObject("PropertiesUpdated");
        // Absent properties decode as null, and putOpt in onEncode skips nulls. A
        // decode-then-encode round trip therefore keeps only the properties that were present.
        name = properties.optString("Name", null);
        topic = properties.optString("Topic", null);
        newAvatarId = properties.optString("NewAvatarId", null);
    }

    public void onEncode(JSONObject json) throws JSONException {
        super.onEncode(json);
        JSONObject properties = new JSONObject();
        properties.putOpt("Name", name);
        properties.putOpt("Topic", topic);
        properties.putOpt("NewAvatarId", newAvatarId);
        json.put("PropertiesUpdated", properties);
    }
}
