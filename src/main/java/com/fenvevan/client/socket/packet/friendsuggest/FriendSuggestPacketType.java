package com.fenvevan.client.socket.packet.friendsuggest;

/**
 * This interface defines the packet types for friend suggest related packets.
 */
public interface FriendSuggestPacketType {

	/** 
	 * Represents a {@link AddressbookMatchesRequest}.
	 */
	public static final int GET_ADDRESSBOOK_MATCHES = 1;
	
	/** 
	 * Represents a {@link AddressbookMatchesResponse}.
	 */
	public static final int GET_ADDRESSBOOK_MATCHES_RESPONSE = 2;
	
	/** 
	 * Represents a {@link ViralLoopRequest}.
	 */
	public static final int VIRAL_LOOP = 3;
	
	/** 
	 * Represents a {@link ViralLoopResponse}.
	 */
	public static final int VIRAL_LOOP_RESPONSE = 4;
	
	/** 
	 * Represents a notification response.
	 */
	public static final int NOTIFICATION_RESPONSE = 5;
	
}
