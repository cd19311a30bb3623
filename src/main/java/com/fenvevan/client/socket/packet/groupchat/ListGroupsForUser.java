/*
 * Request of packet type 10 for the sender's groups, with an oldest-update date. The date is kept
 * only as an ISO 8601 UTC string. The long constructor and setter render milliseconds through
 * DateUtil, and getOldestUpdateDate parses the string back on each call. Encoding and decoding
 * both use the OldestUpdateDate key.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.utils.DateUtil;

public class ListGroupsForUser extends GroupChat {

    public static final int PACKET_TYPE = 10;

    private String oldestUpdateDateIso;

    public ListGroupsForUser(String from, long oldestUpdateDate) {
        super(PACKET_TYPE, from);
        setOldestUpdateDate(oldestUpdateDate);
    }

    public ListGroupsForUser(String from, String oldestUpdateDateIso) {
        super(PACKET_TYPE, from);
        this.oldestUpdateDateIso = oldestUpdateDateIso;
    }

    public long getOldestUpdateDate() {
        return DateUtil.parseDateTimeToMillis(oldestUpdateDateIso);
    }

    public String getOldestUpdateDateIso() {
        return oldestUpdateDateIso;
    }

    public void onDecode(JSONObject json) throws JSONException {
        super.onDecode(json);
        // OldestUpdateDate is required and is stored as given, without being parsed.
        oldestUpdateDateIso = json.getString("OldestUpdateDate");
    }

    public void onEncode(JSONObject json) throws JSONException {
        super.onEncode(json);
        json.put("OldestUpdateDate", oldestUpdateDateIso);
    }

    public void setOldestUpdateDate(long oldestUpdateDate) {
        oldestUpdateDateIso = DateUtil.renderDateTimeUtc8601(oldestUpdateDate);
    }

    public void setOldestUpdateDateIso(String oldestUpdateDateIso) {
        this.oldestUpdateDateIso = oldestUpdateDateIso;
    }
}
