package com.fenvevan.client.protocol.types;

/**
 * Defines the supported message flags.
 * 
 */
public interface MessageFlag {
    /**
     * Message body contains custom emoticons
     */
    final int CUSTOM_EMOTICONS = 0x400;
    /**
     * Do not store message if user offline
     */
    final int DO_NOT_SAVE = 0x2000;
    /**
     * Encrypt using user's MXit password
     */
    final int ENCRYPT_PASSWORD = 16;
    /**
     * Client must encrypt recipient's reply using user's MXit password
     */
    final int ENCRYPT_REPLY_PASSWORD = 64;
    /**
     * Client must encrypt recipient's reply using recipient's transport password
     */
    final int ENCRYPT_REPLY_TRANSPORT = 128;
    /**
     * Encrypt using recipient's transport password.
     */
    final int ENCRYPT_TRANSPORT = 32;
    /**
     * Message body should be added as farewell message
     */
    final int FAREWELL_MESSAGE = 0x800;
    /**
     * Message body contains markup.
     */
    final int MARKUP = 0x200;
    /**
     * Request delivery ack
     */
    final int REQUEST_DELIVERY_NOTIFICATION = 2;
    /**
     * Request display ack
     */
    final int REQUEST_DISPLAY_NOTIFICATION = 4;
}
