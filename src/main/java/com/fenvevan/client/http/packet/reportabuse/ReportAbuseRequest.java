/*
 * Base for the abuse-report requests: it stores a relative resource path, adds JSON headers and
 * reports subsystem 410002.
 */
package com.fenvevan.client.http.packet.reportabuse;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.packet.GenericRequest;

public class ReportAbuseRequest extends GenericRequest {

	/**
	 * Public so that subclasses can build on it, as the offending-objects request does.
	 */
	public String resourcePath;

	public ReportAbuseRequest(int packetType, String url, String resourcePath) {
		super(packetType, url);

		this.resourcePath = resourcePath;

		addHeader(new HttpHeader("Accept", "application/json"));
		addHeader(new HttpHeader("Content-type", "application/json"));
	}

	/**
	 * By default only the path is sent. Subclasses override this to add a query or a body.
	 */
	public String getHttpRequest() {
		return resourcePath;
	}

	public int getSubsystem() {
		return 410002;
	}

}
