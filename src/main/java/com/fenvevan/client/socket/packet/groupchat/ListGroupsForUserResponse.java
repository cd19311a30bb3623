/*
 * Response of packet type 11 that decodes the Groups array into GroupInfo objects, one per
 * element, each through GroupInfo.decode.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class ListGroupsForUserResponse extends GroupChatResponse {

    public static final int PACKET_TYPE = 11;
    private GroupInfo[] groups;

    public ListGroupsForUserResponse() {
        super(PACKET_TYPE);

        // Starts empty and is only ever replaced by a new array, so getGroups never returns null,
        // even when Groups is absent.
        groups = new GroupInfo[0];
    }

    public GroupInfo[] getGroups() {
        return groups;
    }

    public void onDecode(JSONObject json) throws JSONException {
        super.onDecode(json);

        JSONArray jGroups = json.optJSONArray("Groups");
        if (jGroups != null) {
            groups = new GroupInfo[jGroups.length()];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = new GroupInfo();
                // getJSONObject requires each array element to be an object.
                groups[i].decode(jGroups.getJSONObject(i));
            }
        }
    }

}
