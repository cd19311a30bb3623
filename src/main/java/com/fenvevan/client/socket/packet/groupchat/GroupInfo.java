/*
 * Holds one group's summary as decoded from a JSON object, with dates turned into epoch
 * milliseconds through DateUtil. decode fills the fields from the wire keys, and the setters let
 * callers change them afterwards. Within these files, ListGroupsForUserResponse builds one per
 * array element.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.utils.DateUtil;

public class GroupInfo {
    /**
     * Starts as an empty string, so a group decoded without AvatarId, or never decoded, reports ""
     * rather than null.
     */
    private String avatarId = "";
    private String groupId = "";
    private String name;
    private long lastActivity;
    private String topic;
    private long updated;

    protected void decode(JSONObject groupJson) throws JSONException {
        // A null object leaves every field at its default: empty ids, null name and topic, zero
        // times.
        if (groupJson != null) {
            groupId = groupJson.getString("GroupId");
            avatarId = groupJson.optString("AvatarId", "");
            name = groupJson.optString("Name", null);
            topic = groupJson.optString("Topic", null);
            updated = DateUtil.parseDateTimeToMillis(groupJson.getString("Updated"));
            // LastActivity is optional; when it is absent the field keeps its previous value,
            // which is 0 for a new instance.
            if (groupJson.has("LastActivity"))
                lastActivity = DateUtil.parseDateTimeToMillis(groupJson.getString("LastActivity"));
        }
    }

    public String getAvatarId() {
        return avatarId;
    }

    public String getGroupId() {
        return groupId;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public String getName() {
        return name;
    }

    public String getTopic() {
        return topic;
    }

    public long getUpdated() {
        return updated;
    }

    public void setAvatarId(String avatarId) {
        this.avatarId = avatarId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }
}
