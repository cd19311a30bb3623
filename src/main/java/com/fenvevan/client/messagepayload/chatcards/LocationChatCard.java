/*
 * Chat card for a location that adds FormattedAddress, Latitude and Longitude keys to the base
 * card's Cmd, Type and Caption. The coordinates are kept as strings and are never parsed as
 * numbers. Each hook calls super first, so the base keys are processed before these.
 */
package com.fenvevan.client.messagepayload.chatcards;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class LocationChatCard extends ChatCard {

    /**
     * The formatted address.
     */
    public String formattedAddress;

    /**
     * The latitude.
     */
    public String Latitude;

    /**
     * The longitude.
     */
    public String Longitude;

    @Override
    public void onDecode(JSONObject json) {
        super.onDecode(json);

        this.formattedAddress   = json.optString("FormattedAddress");
        this.Latitude	        = json.optString("Latitude");
        this.Longitude 		    = json.optString("Longitude");
    }

    @Override
    public void onEncode(JSONObject json) throws JSONException {
        super.onEncode(json);

        json.putOpt("FormattedAddress", this.formattedAddress);
        json.putOpt("Latitude",     this.Latitude);
        json.putOpt("Longitude",    this.Longitude);
    }
}
