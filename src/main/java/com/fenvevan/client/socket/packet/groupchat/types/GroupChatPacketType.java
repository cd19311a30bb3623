/*
 * Integer codes naming group chat packet kinds, numbered 0 to 29 with no gaps. Each request code
 * is followed directly by its response code, so a response is always its request plus one
 * (CREATE_GROUP 1 gives 2, GET_GROUP_HISTORY 26 gives 27). Event codes sit right after the pair
 * that triggers them, except GROUP_UPDATED_EVENT, which stands alone.
 */
package com.fenvevan.client.socket.packet.groupchat.types;

public interface GroupChatPacketType 
{
    /**
     * Zero is also the default of an unset int field, so an unassigned type reads as UNKNOWN.
     */
    int UNKNOWN							= 0;
    int	CREATE_GROUP 					= 1;
    int	CREATE_GROUP_RESPONSE 			= 2;
    int	GET_GROUP_INFO					= 3;
    int	GET_GROUP_INFO_RESPONSE 		= 4;	
    int ADD_GROUP_MEMBERS				= 5;
    int	ADD_GROUP_MEMBERS_RESPONSE		= 6;
    int	GROUP_MEMBER_ADDED_EVENT		= 7;
    int	UPDATE_GROUP_INFO				= 8;
    int	UPDATE_GROUP_INFO_RESPONSE		= 9;
    int	LIST_GROUPS_FOR_USER			= 10;
    int	LIST_GROUPS_FOR_USER_RESPONSE	= 11;
    int LIST_GROUP_MEMBERS				= 12;
    int LIST_GROUP_MEMBERS_RESPONSE		= 13;
    int LEAVE_GROUP						= 14;
    int LEAVE_GROUP_RESPONSE			= 15;
    int GROUP_MEMBER_REMOVED_EVENT		= 16;
    int SEND_TEXT_MESSAGE				= 17;
    int SEND_TEXT_MESSAGE_RESPONSE		= 18;
    int TEXT_MESSAGE_EVENT				= 19;
    int REMOVE_GROUP_MEMBERS			= 20;
    int REMOVE_GROUP_MEMBERS_RESPONSE	= 21;
    int SEND_MEDIA_MESSAGE				= 22;
    int SEND_MEDIA_MESSAGE_RESPONSE		= 23;
    int MEDIA_MESSAGE_EVENT				= 24;
    int GROUP_UPDATED_EVENT				= 25;
    int GET_GROUP_HISTORY				= 26;
    int GET_GROUP_HISTORY_RESPONSE		= 27;
    /**
     * New codes must continue past 29, because reusing a number would make two packet kinds
     * indistinguishable.
     */
    int MUTE_ALL_GROUP_NOTIFICATIONS					= 28;
    int MUTE_ALL_GROUP_NOTIFICATIONS_RESPONSE			= 29;
}
