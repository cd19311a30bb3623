package com.fenvevan.client.protocol.types;

/**
 * Defines the supported message types.
 * 
 */
public interface MessageType {
    /**
     * Chat message
     */
    final int CHAT = 2;
    /**
     * Server commands
     */
    final int COMMAND = 7;
    /**
     * Error message (deprecated)
     */
    @Deprecated
    final int ERROR = 4;
    /**
     * Group chat message (deprecated)
     */
    @Deprecated
    final int GROUP_CHAT = 5;
    /**
     * Non-personal message (deprecated)
     */
    @Deprecated
    final int HEADLINE = 3;
    /**
     * Normal message
     */
    final int NORMAL = 1;
    /**
     * Auto-command in support of bots
     */
    final int AUTO_COMMAND = 17;
    /**
     * MXML Content
     */
    final int MXML = 18;
}
