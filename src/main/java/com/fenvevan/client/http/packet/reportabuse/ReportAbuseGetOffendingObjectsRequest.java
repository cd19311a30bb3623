/*
 * Asks for the offending objects of one abuse type, as packet type 7.
 */
package com.fenvevan.client.http.packet.reportabuse;

public class ReportAbuseGetOffendingObjectsRequest extends ReportAbuseRequest {

	private int typeId;

	public ReportAbuseGetOffendingObjectsRequest(String url, int typeId) {
		super(7, url, ReportAbuseResourcePaths.GET_OFFENDING_OBJECTS_PATH);
		this.typeId = typeId;
	}

	public String getHttpRequest() {
		// With type id 3 this yields "getOffendingObject/?type=3".
		return new StringBuffer().append(resourcePath).append("?type=").append(typeId).toString();
	}

}
