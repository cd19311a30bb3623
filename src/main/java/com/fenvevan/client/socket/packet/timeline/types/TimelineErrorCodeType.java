package com.fenvevan.client.socket.packet.timeline.types;

/**
 * Success is zero and every failure code is negative.
 */
public interface TimelineErrorCodeType {

	// BEGIN: constants

	/**
	 * 0x00 The operation completed successfully
	 */
	final static int SUCCESS = 0x00;

	/**
	 * -100 An internal error occurred in the service.
	 */
	final static int INTERNAL_ERROR_SERVICE = -100;

	/**
	 * -99 An internal error occurred outside the service.
	 */
	final static int INTERNAL_ERROR_NOT_SERVICE = -99;

	// END: constants
}
