/*
 * Integer codes selecting descending (0) or ascending (1) order.
 */
package com.fenvevan.client.socket.packet.groupchat.types;

public interface GroupChatRequestDirection 
{
    int DESCENDING 	= 0;
    int ASCENDING 	= 1;        
}
