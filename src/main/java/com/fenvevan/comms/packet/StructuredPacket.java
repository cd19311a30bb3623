package com.fenvevan.comms.packet;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The {@link StructuredPacket} (aka card message) is a rich-media type. Other examples of rich-media types include {@link ChatCardPacket}
 *
 */
public class StructuredPacket extends StructuredPacketHeader {

    /**
     * Declared as Object, so create() leaves Gson's generic form here (maps, lists, strings,
     * doubles) rather than a card class.
     */
    @SerializedName("Payload")
    private Object payload;

    public StructuredPacket() {
    }

    /**
     * Create a {@link StructuredPacket} Object with a particular sub system
     *
     * @param subSystem  the subsystem for this packet type (aka card)
     * @param packetType this packet type
     * @param payload    the payload (a concrete object) which represents the card payload
     */
    public StructuredPacket(int subSystem, int packetType, Object payload) {
        super(subSystem, packetType);
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }

    /**
     * Create a {@link StructuredPacket} object (card) from a text string
     *
     * @param text the input text string
     * @return the packet parsed from the text
     */
    public static StructuredPacket create(String text) {
        Gson gson = new Gson();
        return gson.fromJson(text, StructuredPacket.class);
    }

    /**
     * The header's SubSystem and PacketType are written along with Payload, and the payload is
     * serialised by its runtime type.
     */
    public String encode() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

}
