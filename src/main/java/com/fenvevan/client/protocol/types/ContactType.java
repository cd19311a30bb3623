package com.fenvevan.client.protocol.types;

/**
 * Defines the supported contact types.
 * 
 */
public interface ContactType {
    /**
     * MXit user
     */
    final int MXIT = 0;
    /**
     * Jabber (XMPP) user
     */
    final int JABBER = 1;
    /**
     * MSN user (deprecated)
     */
    @Deprecated
    final int MSN = 2;
    /**
     * Yahoo user (deprecated)
     */
    @Deprecated
    final int YAHOO = 3;
    /**
     * ICQ user (deprecated)
     */
    @Deprecated
    final int ICQ = 4;
    /**
     * Aim user (deprecated)
     */
    @Deprecated
    final int AIM = 5;
    /**
     * Bot
     */
    final int BOT = 8;
    /**
     * Multiuser Chatroom
     */
    final int CHATROOM = 9;
    /**
     * Gallery bot
     */
    final int GALLERY = 12;
    /**
     * Info bot
     */
    final int INFO = 13;
    /**
     * Multimx bot
     */
    final int MULTIMX = 14;
    /**
     * Gtalk user
     */
    final int GTALK = 18;
    /**
     * Reserved type
     */
    final int RESERVED1 = 19;
    /**
     * Reserved type
     */
    final int RESERVED2 = 20;
    /**
     * Reserved type
     */
    final int RESERVED3 = 21;
    /**
     * Reserved type
     */
    final int RESERVED4 = 22;
    /**
     * Reserved type
     */
    final int RESERVED5 = 23;
    /**
     * MXit Online user
     */
    final int MXIT_ONLINE = 24;
    /**
     * Facebook user
     */
    final int FACEBOOK = 25;
    /**
     * Temporary contact
     */
    final int TEMPORARY = 26;
    /**
     * Private groupchat
     */
    final int PRIVATE_GROUPCHAT = 27;

}
