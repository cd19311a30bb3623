package com.fenvevan.client.socket.packet.timeline.types;

/**
 * Each request code is odd and its response is the next even code, e.g. 0x03 is answered by 0x04.
 */
public interface TimelineDataPacketType {

	// BEGIN: constants

	/**
	 * Request to get all timeline events for one specific contact.
	 */
	final static int GET_TIMELINE_REQUEST = 0x01;

	/**
	 * Response to {@link #GET_TIMELINE_REQUEST}.
	 */
	final static int GET_TIMELINE_RESPONSE = 0x02;

	/**
	 * Request to post an timeline event.
	 */
	final static int POST_TIMELINE_EVENT_REQUEST = 0x03;

	/**
	 * Response to {@link #POST_TIMELINE_EVENT_REQUEST}.
	 */
	final static int POST_TIMELINE_EVENT_RESPONSE = 0x04;

	/**
	 * Request to get all unread timeline posts.
	 */
	final static int GET_UNREAD_POSTS_REQUEST = 0x05;

	/**
	 * Response to {@link #GET_UNREAD_POSTS_REQUEST}.
	 */
	final static int GET_UNREAD_POSTS_RESPONSE = 0x06;

	/**
	 * Request to post an timeline media event.
	 */
	final static int POST_MEDIA_TIMELINE_EVENT_REQUEST = 0x07;

	/**
	 * Response to {@link #POST_MEDIA_TIMELINE_EVENT_REQUEST}.
	 */
	final static int POST_MEDIA_TIMELINE_EVENT_RESPONSE = 0x08;

	// END: constants
}
