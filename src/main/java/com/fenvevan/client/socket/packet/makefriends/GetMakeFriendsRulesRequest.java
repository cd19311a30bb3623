/*
 * Request of type 17, answered by GetMakeFriendsRulesResponse of type 18.
 */
package com.fenvevan.client.socket.packet.makefriends;

public class GetMakeFriendsRulesRequest extends MakeFriendsPacket
{	
	public GetMakeFriendsRulesRequest() {
		super(17);
	}
}
