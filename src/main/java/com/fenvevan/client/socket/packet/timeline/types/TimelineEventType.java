package com.fenvevan.client.socket.packet.timeline.types;

/**
 * Profile updates use 1 and 2, and timeline posts use 3 and 4.
 */
public interface TimelineEventType {

	// BEGIN: constants

	/**
	 * Status profile update
	 */
	final static int PROFILE_STATUS_UPDATE = 1;

	/**
	 * Avatar profile update
	 */
	final static int PROFILE_AVATAR_UPDATE = 2;

	/**
	 * Timeline status post
	 */
	final static int TIMELINE_STATUS_POST = 3;

	/**
	 * Timeline media post
	 */
	final static int TIMELINE_MEDIA_POST = 4;

	// END: constants
}
