/*
 * Pairs a user id with a numeric result code, decoded from objects with UserId and Result keys;
 * the static decode turns a whole array into instances.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class UserResults {

    public int result;
    public String userId;

    public static UserResults[] decode(JSONArray usersJson) throws JSONException {
        UserResults[] users = new UserResults[0];
        // A null array yields an empty array rather than null, so callers can loop over the result
        // without a check.
        if (usersJson != null) {
            users = new UserResults[usersJson.length()];
            for (int i = 0; i < users.length; i++) {
                JSONObject result = usersJson.getJSONObject(i);
                users[i] = new UserResults();
                users[i].decode(result);
            }
        }
        return users;
    }

    public void decode(JSONObject json) throws JSONException {
        result = json.getInt("Result");
        userId = json.getString("UserId");
    }
}
