/*
 * Request of packet type 28 that sends the user's mute choice for all groups as a boolean under
 * the Mute key; it does no decoding of its own.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class MuteAllGroupsNotifications extends GroupChat {

    private boolean mute;

    public MuteAllGroupsNotifications(String userId, boolean mute) {
        super(28, userId);
        this.mute = mute;
    }

    public void onEncode(JSONObject json) throws JSONException {
        super.onEncode(json);
        json.putOpt("Mute", new Boolean(mute));
    }
}
