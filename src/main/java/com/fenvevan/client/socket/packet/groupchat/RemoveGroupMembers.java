/*
 * Request of packet type 20 naming the users to remove from a group. The ids travel as a JSON
 * array under UsersToRemove. Encoding builds that array from the Vector, and decoding reads it
 * into a new Vector of strings.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

import java.util.Vector;

public class RemoveGroupMembers extends GroupChat {

    private static final int PACKET_TYPE = 20;

    /**
     * Holds the caller's Vector as given, and the getter returns that same object, so a change
     * made on either side is seen by the other.
     */
    private Vector usersToRemove;

    public RemoveGroupMembers(String from, String groupId, Vector usersToRemove) {
        super(PACKET_TYPE, from, groupId);
        this.usersToRemove = usersToRemove;
    }

    public Vector getUsersToRemove() {
        return usersToRemove;
    }

    public void onDecode(JSONObject json) throws JSONException {
        super.onDecode(json);
        JSONArray array = json.getJSONArray("UsersToRemove");
        usersToRemove = new Vector();
        for (int i = 0; i < array.length(); i++) {
            usersToRemove.addElement(array.getString(i));
        }
    }

    public void onEncode(JSONObject json) throws JSONException {
        super.onEncode(json);
        json.put("UsersToRemove", new JSONArray(usersToRemove));
    }

    public void setUsersToRemove(Vector usersToRemove) {
        this.usersToRemove = usersToRemove;
    }
}
