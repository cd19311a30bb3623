/*
 * Group chat event of packet type 16 reporting that a user is no longer in a group, with a numeric
 * reason and the user's id.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class GroupMemberRemovedEvent extends GroupChatEvent {

    public static final int PACKET_TYPE = 16;
    /**
     * Known values of the Reason field.
     */
    public static final int USER_LEFT = 0;
    public static final int USER_EJECTED = 1;

    private int reason;
    private String userRemovedId;

    public GroupMemberRemovedEvent() {
        super(PACKET_TYPE);
    }

    public int getReason() {
        return reason;
    }

    public String getUserRemovedId() {
        return userRemovedId;
    }

    public void onDecode(JSONObject json) throws JSONException {
        super.onDecode(json);
        reason = json.getInt("Reason");
        // A missing UserRemovedId becomes "", so after decoding the field is never null and putOpt
        // in onEncode writes it back.
        userRemovedId = json.optString("UserRemovedId", "");
    }

    public void onEncode(JSONObject json) throws JSONException {
        super.onEncode(json);
        json.put("Reason", reason);
        json.putOpt("UserRemovedId", userRemovedId);
    }
}
