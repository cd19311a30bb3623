/*
 * Chat card that adds a Text key on top of the base card fields. GenericPayloadItem builds it for
 * subsystem 410000, packet type 1.
 */
package com.fenvevan.client.messagepayload.chatcards;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class TextChatCard extends ChatCard {

    /**
     * The text.
     */
    public String text;

    @Override
    public void onDecode(JSONObject json) {
        super.onDecode(json);

        this.text       = json.optString("Text");
    }

    @Override
    public void onEncode(JSONObject json) throws JSONException {
        super.onEncode(json);

        json.putOpt("Text", this.text);
    }
}
