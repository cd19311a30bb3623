/*
 * Response of packet type 21 that decodes per-user outcomes from RemoveUserResults through
 * UserResults.decode.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class RemoveGroupMembersResponse extends GroupChatResponse {

    public static final int PACKET_TYPE = 21;
    /**
     * Null until onDecode runs. After that it is at least an empty array, because a missing key
     * yields an empty result.
     */
    private UserResults[] results;

    public RemoveGroupMembersResponse() {
        super(PACKET_TYPE);
    }

    public UserResults[] getResults() {
        return results;
    }

    public void onDecode(JSONObject json) throws JSONException {
        super.onDecode(json);
        JSONArray array = json.optJSONArray("RemoveUserResults");
        results = UserResults.decode(array);
    }
}
