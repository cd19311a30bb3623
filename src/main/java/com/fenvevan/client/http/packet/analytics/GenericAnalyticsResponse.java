package com.fenvevan.client.http.packet.analytics;

import com.fenvevan.client.http.packet.GenericResponse;

/**
 * GenericResponse from the Analytics endpoint.
 * 
 * <p>
 * All responses from the Analytics endpoint should extend this class.
 * </p>
 * 
 */
public class GenericAnalyticsResponse extends GenericResponse {

	/**
	 * Every analytics response shares the subsystem below, so a subclass supplies only its packet
	 * type.
	 */
	public GenericAnalyticsResponse(int packetType) {
		super(packetType);
	}

	/**
	 * All analytics responses report subsystem 1.
	 */
	public int getSubSystem() {
		return 1;
	}

	/**
	 * The body is ignored, so a response of this class stores nothing after a call.
	 */
	public void parseResponse(String responseBody) {
		// No response from the server.
	}

}
