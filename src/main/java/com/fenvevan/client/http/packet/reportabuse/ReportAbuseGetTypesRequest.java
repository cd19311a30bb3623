/*
 * Requests the abuse type list, as packet type 3. The body is just the getTypes/ path.
 */
package com.fenvevan.client.http.packet.reportabuse;

public class ReportAbuseGetTypesRequest extends ReportAbuseRequest {

	public ReportAbuseGetTypesRequest(String url) {
		super(3, url, ReportAbuseResourcePaths.GET_TYPES_PATH);
	}

}
