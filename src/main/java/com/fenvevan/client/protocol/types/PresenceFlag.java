package com.fenvevan.client.protocol.types;

/**
 * Defines the supported presence flags.
 * 
 */
public interface PresenceFlag {
    /**
     * Client supports typing indication
     */
    final int CLIENT_PRESENCE_TYPING_INDICATION_ENABLED = 4;
    /**
     * Client supports video
     */
    final int CLIENT_PRESENCE_VIDEO_ENABLED = 2;
    /**
     * Client supports VoIP
     */
    final int CLIENT_PRESENCE_VOIP_ENABLED = 1;
}
