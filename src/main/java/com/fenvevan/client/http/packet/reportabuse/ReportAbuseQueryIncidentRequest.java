/*
 * Queries one incident by numeric id, as packet type 5.
 */
package com.fenvevan.client.http.packet.reportabuse;

import com.fenvevan.client.utils.StringUtil;

public class ReportAbuseQueryIncidentRequest extends ReportAbuseRequest {

	private int incidentId;

	public ReportAbuseQueryIncidentRequest(String url, int incidentId) {
		// The path comes from the template "incident?id={0}/", the same text as
		// QUERY_INCIDENTS_PATH, with incidentId passed as decimal text.
		super(5, url, StringUtil.format("incident?id={0}/", String.valueOf(incidentId)));
		this.incidentId = incidentId;
	}

	public int getIncidentId() {
		return incidentId;
	}

}
