/*
 * Base for the abuse-report responses, on subsystem 410002 like the requests.
 */
package com.fenvevan.client.http.packet.reportabuse;

import com.fenvevan.client.http.packet.GenericResponse;

public class ReportAbuseResponse extends GenericResponse {

	public ReportAbuseResponse(int packetType) {
		super(packetType);
	}

	public int getSubSystem() {
		return 410002;
	}

	/**
	 * Subclasses call this first and then parse their own fields.
	 */
	public void parseResponse(String responseBody) {
		// no response data from http request
	}
}
