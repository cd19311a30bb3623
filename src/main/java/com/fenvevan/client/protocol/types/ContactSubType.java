package com.fenvevan.client.protocol.types;

/**
 * Defines the subtype of a contact
 * 
 */
public interface ContactSubType {
    /**
     * None
     */
    final char NONE = 'N';
    /**
     * Deleted / removed
     */
    final char DELETED = 'D';
    /**
     * Incoming invite
     */
    final char INVITE_INCOMING = 'A';
    /**
     * Outgoing invite
     */
    final char INVITE_OUTGOING = 'P';
    /**
     * Rejected invite
     */
    final char INVITE_REJECTED = 'R';
    /**
     * Friend
     */
    final char FRIEND = 'B';
    /**
     * Suggested friend
     */
    final char SUGGESTED = 'S';

}
