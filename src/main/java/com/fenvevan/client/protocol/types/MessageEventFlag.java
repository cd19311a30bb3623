package com.fenvevan.client.protocol.types;

/**
 * Defines the message event flags. For instance the flags defines whether the user has requested the associated
 * delivery ack.
 * 
 */
public interface MessageEventFlag {
    /**
     * User has requested a delivery ack
     */
    final int EVENT_MSG_DELIVERED = 2;
    /**
     * Message has been delivered to the proxy
     */
    final int EVENT_MSG_DELIVERED_TO_PROXY = 8;
    /**
     * User has requested a display ack
     */
    final int EVENT_MSG_DISPLAYED = 4;
    /**
     * User is erasing their message (keystroke)
     */
    final int EVENT_TYPE_INDICATOR_ERASING = 128;
    /**
     * User has stopped writing their message (keystroke)
     */
    final int EVENT_TYPE_INDICATOR_STOP_WRITING = 32;
    /**
     * User is writing a message (keystroke)
     */
    final int EVENT_TYPE_INDICATOR_WRITING = 16;
    /**
     * User is writing an angry message (keystroke)
     */
    final int EVENT_TYPE_INDICATOR_WRITING_ANGRY = 64;
}
