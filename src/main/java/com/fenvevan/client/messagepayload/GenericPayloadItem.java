/*
 * Wraps a typed payload packet in a JSON envelope that carries SubSystem and PacketType numbers,
 * and converts it to and from text. decode reads the two numbers and lets create choose the packet
 * class for that pair. It then hands the Payload text to that packet's decode, which calls its
 * onDecode hook. encode writes the two numbers back, with the packet's own encode result stored
 * under Payload.
 */
package com.fenvevan.client.messagepayload;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.messagepayload.chatcards.ChatCard;
import com.fenvevan.client.messagepayload.chatcards.MediaChatCard;
import com.fenvevan.client.messagepayload.chatcards.TextChatCard;

/**
 * Represents a Generic payload item.
 */
public class GenericPayloadItem {

    public int packetType;
    public int subsystem;

    public GenericPayloadPacket genericPayloadPacket;

    public GenericPayloadItem() {
    }

    public GenericPayloadItem(GenericPayloadPacket genericPayloadPacket, int subsystem, int packetType) {
        this.packetType = packetType;
        this.subsystem = subsystem;
        this.genericPayloadPacket = genericPayloadPacket;
    }

    /**
     * Subsystem 410000 maps to chat cards: packet 1 gives TextChatCard, 2 gives MediaChatCard, and
     * any other number gives ChatCard. Other subsystems get a plain GenericPayloadPacket, whose
     * empty hooks drop the payload's fields.
     */
    private static final GenericPayloadPacket create(int subsystem, int packet) {
        switch (subsystem) {
            // chat card subsystem
            case 410000:
                switch (packet) {
                    case 1:
                        return new TextChatCard();
                    case 2:
                        return new MediaChatCard();
                    default:
                        return new ChatCard();
                }
        }

        return new GenericPayloadPacket();
    }

    public void decode(String data) {
        // { "SubSystem":500, "PacketType": 3, "Payload": "{JSON payload string}" }
        try {
            // A JSONException at any step ends decoding quietly, and any fields already assigned
            // keep their new values.
            JSONObject obj = new JSONObject(data);

            this.subsystem = obj.optInt("SubSystem");
            this.packetType = obj.optInt("PacketType");
            this.genericPayloadPacket = create(this.subsystem, this.packetType);
            this.genericPayloadPacket.decode(obj.optString("Payload"));

        } catch (JSONException e) {
        }
    }

    public String encode() {
        // { "SubSystem":500, "PacketType": 3, "Payload": "{JSON payload string}" }
        JSONObject response = new JSONObject();

        try {
            response.put("SubSystem", this.subsystem);
            response.put("PacketType", this.packetType);
            response.put("Payload", this.genericPayloadPacket.encode());

        } catch (JSONException e) {}

        return response.toString();
    }
}
