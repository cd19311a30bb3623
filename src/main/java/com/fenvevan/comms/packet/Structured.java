package com.fenvevan.comms.packet;

/**
 * A basic {@link Structured} interface
 *
 */
public interface Structured {

    /**
     * @return the subsystem constant integer
     */
    public int getSubSystem();

    /**
     * @return the packet type for this {@link Structured}
     */
    public int getPacketType();

}
