/*
 * Base chat card payload that reads and writes the Cmd, Type and Caption keys of a payload JSON
 * object. Subclasses override onDecode and onEncode and call super first, so these shared keys are
 * handled alongside their own.
 */
package com.fenvevan.client.messagepayload.chatcards;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.messagepayload.GenericPayloadPacket;

public class ChatCard extends GenericPayloadPacket {

    /**
     * The command.
     */
    public String command;

    /**
     * The type.
     */
    public String type;

    /**
     * The caption.
     */
    public String caption;

    @Override
    public void onDecode(JSONObject json) {
        this.command 	= json.optString("Cmd");
        this.type 	 	= json.optString("Type");
        this.caption 	= json.optString("Caption");
    }

    @Override
    public void onEncode(JSONObject json) throws JSONException {
        json.putOpt("Cmd",     this.command);
        json.putOpt("Type",    this.type);
        json.putOpt("Caption", this.caption);
    }
}
