/*
 * Posts one abuse incident as a JSON body. The incident/ path is appended to the URL, and the
 * seven report fields are serialized by getHttpRequest.
 */
package com.fenvevan.client.http.packet.reportabuse;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.utils.StringUtil;

public class ReportAbuseIncidentRequest extends ReportAbuseRequest {

	private String type;
	private String offendingObject;
	private String deviceId;
	private String deviceVersion;
	private String reportingUserId;
	private String offendingUserId;
	private JSONObject incidentData;

	public ReportAbuseIncidentRequest(String url, String type, String offendingObject, String deviceId,
			String deviceVersion, String reportingUserId, String offendingUserId, JSONObject incidentData) {

		// The path is joined to the URL here, so resourcePath is empty and the overridden
		// getHttpRequest sends JSON instead of a path.
		super(1, new StringBuffer().append(url)
				.append(ReportAbuseResourcePaths.REPORT_INCIDENT_PATH).toString(), "");
		// This is a POST request, so getHttpRequest supplies the body.
		setIsPostRequest();

		// Only the reporting and offending user ids are required; the other fields may be null or
		// empty.
		if (StringUtil.isNullOrEmpty(reportingUserId)) {
			throw new IllegalArgumentException("reportingUserId cannot be null or empty");
		}

		if (StringUtil.isNullOrEmpty(offendingUserId)) {
			throw new IllegalArgumentException("offendingUserId cannot be null or empty");
		}

		this.type = type;
		this.offendingObject = offendingObject;
		this.deviceId = deviceId;
		this.deviceVersion = deviceVersion;
		this.reportingUserId = reportingUserId;
		this.offendingUserId = offendingUserId;
		this.incidentData = incidentData;
	}

	public String getHttpRequest() {

		JSONObject data = new JSONObject();

		try {
			data.put("type", type);
			data.put("offendingObject", offendingObject);
			data.put("deviceId", deviceId);
			data.put("deviceVersion", deviceVersion);
			data.put("reportingUserId", reportingUserId);
			data.put("offendingUserId", offendingUserId);
			// incidentData is nested as a JSON object inside the body.
			data.put("incidentData", incidentData);

		} catch (JSONException e) {
		}

		// A JSONException is swallowed, so keys put before it remain and the partial object is
		// still sent.
		return data.toString();

	}
}
