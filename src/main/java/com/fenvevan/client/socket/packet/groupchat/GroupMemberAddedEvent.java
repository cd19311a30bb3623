/*
 * Group chat event of packet type 7 carrying the id of the user added, read from and written to
 * the UserAddedId key.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class GroupMemberAddedEvent extends GroupChatEvent {

    public static final int PACKET_TYPE = 7;

    private String userAddedId;

    public GroupMemberAddedEvent() {
        super(PACKET_TYPE);
    }

    public String getUserAddedId() {
        return userAddedId;
    }

    public void onDecode(JSONObject json) throws JSONException {
        // The superclass's decoding runs before UserAddedId is read, and getString requires that
        // key to be present.
        super.onDecode(json);
        userAddedId = json.getString("UserAddedId");
    }

    public void onEncode(JSONObject json) throws JSONException {
        super.onEncode(json);
        json.put("UserAddedId", userAddedId);
    }
}
