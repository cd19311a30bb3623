/*
 * Group chat event of packet type 19 carrying text and optional metadata, with the same keys and
 * rules as SendTextMessage.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class TextMessageEvent extends GroupChatEvent {

    public static final int PACKET_TYPE = 19;

    private String text;
    private String metaData;

    public TextMessageEvent() {
        super(PACKET_TYPE);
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
        // Text must be present. An absent MetaData stays null and is left out again by putOpt on
        // encode.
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
