/*
 * Request of packet type 17 that sends text with optional metadata to a group; it both encodes and
 * decodes the Text and MetaData keys.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class SendTextMessage extends GroupChat {

    private static final int PACKET_TYPE = 17;

    private String metaData;
    private String text;

    public SendTextMessage(String from, String groupId, String text) {
        super(PACKET_TYPE, from, groupId);
        this.text = text;
    }

    public String getMetaData() {
        return metaData;
    }

    public String getText() {
        return text;
    }

    public void onDecode(JSONObject json) throws JSONException {
        super.onDecode(json);
        text = json.getString("Text");
        // Text is required on decode. MetaData may be absent and then stays null, which putOpt
        // skips when encoding again.
        metaData = json.optString("MetaData", null);
    }

    public void onEncode(JSONObject json) throws JSONException {
        super.onEncode(json);
        json.put("Text", text);
        json.putOpt("MetaData", metaData);
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public void setText(String text) {
        this.text = text;
    }
}
