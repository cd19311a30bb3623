/*
 * Abuse-report packet types numbered from base 0. Odd values are requests and even values are
 * their responses, so a response is its request plus one.
 */
package com.fenvevan.client.http.packet.reportabuse;

public interface ReportAbuseType {

	public static final int REPORT_ABUSE_BASE_PACKET = 0;

	/**
	 * Matches the 1 and 2 passed by the incident request and response constructors.
	 */
	public static final int REPORT_ABUSE_INCIDENT_REQUEST = REPORT_ABUSE_BASE_PACKET + 1;

	public static final int REPORT_ABUSE_INCIDENT_RESPONSE = REPORT_ABUSE_BASE_PACKET + 2;

	/**
	 * Matches the 3 and 4 passed by the type-list request and response.
	 */
	public static final int REPORT_ABUSE_GET_TYPES_REQUEST = REPORT_ABUSE_BASE_PACKET + 3;

	public static final int REPORT_ABUSE_GET_TYPES_RESPONSE = REPORT_ABUSE_BASE_PACKET + 4;

	/**
	 * Matches the 5 and 6 passed by the incident query request and response.
	 */
	public static final int REPORT_ABUSE_QUERY_INCIDENT_REQUEST = REPORT_ABUSE_BASE_PACKET + 5;

	public static final int REPORT_ABUSE_QUERY_INCIDENT_RESPONSE = REPORT_ABUSE_BASE_PACKET + 6;

	/**
	 * Matches the 7 and 8 passed by the offending-objects request and response.
	 */
	public static final int REPORT_ABUSE_GET_OFFENDING_OBJECTS_REQUEST = REPORT_ABUSE_BASE_PACKET + 7;

	public static final int REPORT_ABUSE_GET_OFFENDING_OBJECTS_RESPONSE = REPORT_ABUSE_BASE_PACKET + 8;

}
