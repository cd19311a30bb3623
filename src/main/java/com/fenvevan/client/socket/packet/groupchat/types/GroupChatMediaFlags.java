/*
 * Named integer bit flags, each a distinct bit, with NONE as zero.
 */
package com.fenvevan.client.socket.packet.groupchat.types;

public interface GroupChatMediaFlags 
{
    int NONE    				    	= 0x0000;
    int SET_AS_BACKGROUND           	= 0x0001;
    int RENDER_INLINE         			= 0x0002;
}
