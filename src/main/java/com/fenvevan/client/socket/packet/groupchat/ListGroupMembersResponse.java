/*
 * Response of packet type 13 that decodes a group's members into an array of user ids, plus the
 * index of the owner in that array.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class ListGroupMembersResponse extends GroupChatResponse {

    public static final int PACKET_TYPE = 13;

    private String[] members;
    private int ownerIdx;

    public ListGroupMembersResponse() {
        super(PACKET_TYPE);
        // Starts empty, so getMembers returns a zero-length array rather than null when
        // GroupMembers is missing.
        members = new String[0];
    }

    public String[] getMembers() {
        return members;
    }

    public int getOwnerIdx() {
        return ownerIdx;
    }

    public void onDecode(JSONObject json) throws JSONException {
        super.onDecode(json);

        JSONArray jMembers = json.optJSONArray("GroupMembers");
        if (jMembers != null) {
            members = new String[jMembers.length()];
            for (int i = 0; i < members.length; i++) {
                JSONObject member = jMembers.getJSONObject(i);
                members[i] = member.getString("UserId");
                // IsOwner is required on each member. If several members are flagged, the last one
                // wins; if none is, ownerIdx stays 0.
                if (member.getBoolean("IsOwner")) {
                    ownerIdx = i;
                }
            }
        }
    }
}
