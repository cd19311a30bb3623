/*
 * Integer result codes where SUCCESS is 0 and each value from 1 to 7 names a distinct error
 * condition.
 */
package com.fenvevan.client.socket.packet.groupchat.types;

public interface GroupChatResultCode 
{
    int SUCCESS             = 0;
    int VALIDATION_ERROR    = 1;
    int GENERAL_ERROR       = 2;
    int ACCESS_DENIED       = 3;
    int VERSION_NOT_SUPPORTED       = 4;
    int ALREADY_EXISTS      = 5;
    int RESERVED_NAME      	= 6;
    int MAX_USERS_PER_GROUP_EXCEEDED = 7;      
}
