/*
 * Reads the id of a newly reported incident from the reply to an incident post, packet type 2.
 */
package com.fenvevan.client.http.packet.reportabuse;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class ReportAbuseIncidentResponse extends ReportAbuseResponse {

	private String incidentId;

	public ReportAbuseIncidentResponse() {
		super(2);
	}

	public String getIncidentId() {
		return incidentId;
	}

	public void parseResponse(String responseBody) {
		super.parseResponse(responseBody);

		// On an error response, incidentId stays null.
		if (super.hasError()) {
			return;
		}

		try {
			JSONObject response = new JSONObject(responseBody);
			incidentId = response.getString("incidentId");
		} catch (JSONException e) {
			// A body without "incidentId", or one that is not JSON, sets error code -1.
			setErrorCode(-1);
		}
	}

}
