package com.fenvevan.client.protocol.types;

/**
 * Defines the profile flags.
 * 
 */
public interface ProfileFlag {
    /**
     * Date of birth is locked
     */
    final int DOB_LOCKED = 0x40;
    /**
     * User opted in to receiving notifications
     */
    final int EMAIL_SPAM_OPT_IN = 0x0800;
    /**
     * User has verified the email provided
     */
    final int EMAIL_VALIDATED = 0x0400;
    /**
     * User wants to have group chat notifications enabled
     */
    final int GROUP_CHAT_NOTIFICATIONS_ARE_ENABLED = 0x0100;
    /**
     * MSISDN can be used for transport
     */
    final int MSISDN_VALIDATED = 0x0200;
    /**
     * User doesn't want to be suggested as a friend
     */
    final int NOT_FRIEND_SUGGEST = 0x0008;
    /**
     * User doesn't want to receive messages from non-buddies
     */
    final int NOT_NON_BUDDY_MESSAGES = 0x0004;
    /**
     * User doesn't want to appear in searches
     */
    final int NOT_SEARCHABLE = 0x0002;
    /**
     * User wants to show their contacts
     */
    final int SHOW_FRIENDS = 0x0010;
    /**
     * User wants to show their thumbnail images
     */
    final int SHOW_THUMBNAILS = 0x0020;
    /**
     * User wants to receive sms notifications as opposed to email
     */
    final int SMS_NOTIFCATION_ENABLED = 0x0080;
    /**
     * VOIP call should be enabled
     */
    final int VOIP_ENABLED = 0x1000;
}
