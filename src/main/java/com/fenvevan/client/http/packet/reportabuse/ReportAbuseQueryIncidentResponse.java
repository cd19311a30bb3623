/*
 * Reply to an incident query, packet type 6. Parsing defers to the base class, which reads
 * nothing.
 */
package com.fenvevan.client.http.packet.reportabuse;

public class ReportAbuseQueryIncidentResponse extends ReportAbuseResponse {

	public ReportAbuseQueryIncidentResponse() {
		super(6);
	}

	public void parseResponse(String responseBody) {
		super.parseResponse(responseBody);
	}

}
