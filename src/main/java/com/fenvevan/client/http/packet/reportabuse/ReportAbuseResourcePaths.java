/*
 * Relative paths for the abuse-report requests.
 */
package com.fenvevan.client.http.packet.reportabuse;

public interface ReportAbuseResourcePaths {

	public static final String REPORT_INCIDENT_PATH = "incident/";
	/**
	 * {0} is the incident id slot. The query request builds its own copy of this string.
	 */
	public static final String QUERY_INCIDENTS_PATH = "incident?id={0}/";
	public static final String GET_TYPES_PATH = "getTypes/";
	public static final String GET_OFFENDING_OBJECTS_PATH = "getOffendingObject/";

}
