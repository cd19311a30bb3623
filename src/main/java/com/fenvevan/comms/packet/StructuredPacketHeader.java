/*
 * Carries the SubSystem and PacketType JSON fields that StructuredPacket extends, and returns them
 * as stored for the Structured interface.
 */
package com.fenvevan.comms.packet;

import com.google.gson.annotations.SerializedName;

/**
 * Basic header for any {@link StructuredPacket} Object
 *
 */
public class StructuredPacketHeader implements Structured {

    @SerializedName("SubSystem")
    private int subSystem;

    @SerializedName("PacketType")
    private int packetType;

    /**
     * Used when Gson builds the object; both fields stay 0 until filled from JSON.
     */
    public StructuredPacketHeader() {
        super();
    }

    public StructuredPacketHeader(int subSystem, int packetType) {
        super();
        this.subSystem = subSystem;
        this.packetType = packetType;
    }

    @Override
    public int getSubSystem() {
        return this.subSystem;
    }

    @Override
    public int getPacketType() {
        return this.packetType;
    }

}
