package com.fenvevan.client.protocol.types;

/**
 * Defines the bit flags that can be set for a contact.
 * 
 */
public interface ContactFlag {
    /**
     * Disables Invitations
     */
    final long BLOCK_INVITE = 0x40000000L;
    /**
     * Messages from group will be broadcast to group
     */
    final long BROADCAST_MESSAGE = 0x08000000L;
    /**
     * Multimedia from group will be broadcast to group
     */
    final long BROADCAST_MULTIMEDIA = 0x10000000L;
    /**
     * Client can handle message color markup
     */
    final long CAN_HANDLE_MESSAGE_COLOR_MARKUP = 0x20000000L;
    /**
     * User is allowed to change group
     */
    final long CHANGE_GROUP = 0x1000000000L;
    /**
     * Chat room nick
     */
    final long CHAT_ROOM_NICK = 0x020000000000L;
    /**
     * Deleted / Removed
     */
    final long DELETE = 0x2000000000L;
    /**
     * Message delivery should generate delivery notification
     */
    final long DELIVERY_NOTIFY = 0x080000000000L;
    /**
     * Don't show the user in contact list (OTP users)
     */
    final long DONT_SHOW_IN_ROSTER = 0x040000000000L;
    /**
     * User is allowed to edit alias
     */
    final long EDIT_ALIAS = 0x800000000L;
    /**
     * External service
     */
    final long EXTERNAL = 0x4L;
    /**
     * Hidden
     */
    final long HIDDEN = 0x2L;
    /**
     * Invite again
     */
    final long INVITE_AGAIN = 0x80000000L;
    /**
     * Contact supports MXML
     */
    final long MXML = 0x100000000000L;
    /**
     * Not used
     */
    final long NOT_USED1 = 0x1L;
    final long NOT_USED10 = 0x800L;
    final long NOT_USED11 = 0x1000L;
    final long NOT_USED12 = 0x2000L;
    final long NOT_USED13 = 0x4000L;
    final long NOT_USED14 = 0x8000L;
    final long NOT_USED15 = 0x10000L;
    final long NOT_USED16 = 0x40000L;
    final long NOT_USED17 = 0x080000L;
    final long NOT_USED18 = 0x100000L;
    final long NOT_USED19 = 0x200000L;
    final long NOT_USED2 = 0x8L;
    final long NOT_USED20 = 0x400000L;
    final long NOT_USED21 = 0x100000000L;
    final long NOT_USED22 = 0x200000000L;
    final long NOT_USED23 = 0x400000000L;
    final long NOT_USED27 = 0x4000000000L;
    final long NOT_USED3 = 0x10L;
    final long NOT_USED4 = 0x20L;
    final long NOT_USED5 = 0x40L;
    final long NOT_USED6 = 0x80L;
    final long NOT_USED7 = 0x100L;
    final long NOT_USED8 = 0x200L;
    final long NOT_USED9 = 0x400L;
    /**
     * Result must be persisted to server
     */
    final long PERSIST_MSG = 0x10000000000L;
    /**
     * Reject messages
     */
    final long REJECT_MESSAGE = 0x200000000000L;
    /**
     * Forward additional message
     */
    final long RESEND_MSG = 0x8000000000L;
    /**
     * Save all messages on mobile
     */
    final long SAVE_MESSAGES = 0x2000000L;
    /**
     * Send a blank message when the contact first gets focus
     */
    final long SEND_BLANK_MSG_ON_FIRST_FOCUS = 0x020000L;
    /**
     * User is allowed to send multimedia
     */
    final long SEND_MULTIMEDIA = 0x1000000L;
    /**
     * Can view the user profile
     */
    final long VIEW_PROFILE = 0x800000L;
}
