package com.fenvevan.client.socket.packet.timeline.types;

/**
 * Negative, so it cannot collide with the positive display types below.
 */
public interface DisplayType {

	final static int ITEM_REMOVED = -1;

	// BEGIN: constants

	/**
	 * An int representation of 'text_message'
	 */
	final static int TEXT_MESSAGE = 1;

	/**
	 * An int representation of 'avatar'
	 */
	final static int AVATAR = 2;

	/**
	 * An int representation of 'multimedia'
	 */
	final static int MULTIMEDIA = 3;

	// END: constants
}
