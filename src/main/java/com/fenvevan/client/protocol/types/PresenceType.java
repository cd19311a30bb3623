package com.fenvevan.client.protocol.types;

/**
 * Defines the supported presence types.
 * 
 */
public interface PresenceType {
    /**
     * Away
     */
    final int AWAY = 2;
    /**
     * Busy
     */
    final int BUSY = 4;
    /**
     * Offline
     */
    final int OFFLINE = 0;
    /**
     * Online
     */
    final int ONLINE = 1;
}
