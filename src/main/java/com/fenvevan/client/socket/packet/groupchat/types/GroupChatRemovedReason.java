/*
 * Integer codes that tell a member who left apart from one who was ejected.
 */
package com.fenvevan.client.socket.packet.groupchat.types;

public interface GroupChatRemovedReason 
{
    int UserLeft	= 0;
    int Ejected		= 1;    
}
