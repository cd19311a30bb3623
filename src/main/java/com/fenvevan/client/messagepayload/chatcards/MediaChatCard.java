/*
 * Chat card carrying media that adds Url and Thumbnail keys after the base card's Cmd, Type and
 * Caption. Each hook delegates to ChatCard first. GenericPayloadItem builds this card for
 * subsystem 410000, packet type 2.
 */
package com.fenvevan.client.messagepayload.chatcards;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class MediaChatCard extends ChatCard {

    /**
     * The url Address.
     */
    public String url;

    /**
     * The thumbnail.
     */
    public String thumbnail;

    @Override
    public void onDecode(JSONObject json) {
        super.onDecode(json);

        this.url       = json.optString("Url");
        this.thumbnail = json.optString("Thumbnail");
    }

    @Override
    public void onEncode(JSONObject json) throws JSONException {
        super.onEncode(json);

        json.putOpt("Url", this.url);
        json.putOpt("Thumbnail", this.thumbnail);
    }
}
