/*
 * Analytics request whose form-encoded body, built by getHttpRequest, carries the tracking id,
 * client id, hit type, and application name and version from an AnalyticsContext. The base URL
 * also comes from the context, and the request reports the ANALYTICS subsystem.
 */
package com.fenvevan.client.http.packet;

import com.fenvevan.client.http.AnalyticsContext;
import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.HttpRequestBuilder;
import com.fenvevan.client.http.HttpSubsystem;

import java.io.UnsupportedEncodingException;

/**
 * Generic analytics http request.
 *
 */
public class GenericAnalyticsRequest extends GenericRequest {

	private AnalyticsContext context;
	private String hitType;

	public GenericAnalyticsRequest(int commandType, String hitType, AnalyticsContext context) {
		// context.getBaseUrl() runs before any check, so a null context throws
		// NullPointerException here. A null or empty hitType is rejected only after that.
		super(commandType, context.getBaseUrl());

		if (hitType == null || hitType.length() == 0) {
			throw new IllegalArgumentException("No hit type specified");
		}

		super.addHeader(new HttpHeader("Content-type", "application/x-www-form-urlencoded"));

		super.addHeader(new HttpHeader("Connection", "Keep-Alive"));

		this.hitType = hitType;
		this.context = context;
	}

	@Override
	public int getSubsystem() {
		return HttpSubsystem.ANALYTICS;
	}

	@Override
	public String getHttpRequest() {
		StringBuffer result = new StringBuffer();
		result.append("v=1");
		try {
			result.append("&tid=").append(HttpRequestBuilder.encodeUri(context.getTrackId()));
			result.append("&cid=").append(HttpRequestBuilder.encodeUri(context.getClientId()));
			result.append("&t=").append(HttpRequestBuilder.encodeUri(hitType));
			result.append("&an=").append(HttpRequestBuilder.encodeUri(context.getApplicationName()));
			result.append("&av=").append(HttpRequestBuilder.encodeUri(context.getApplicationVersion()));
			// Queue time is fixed at 1. If encoding fails at any step, appending stops and the
			// body built so far is returned, for example just v=1 when the track id fails.
			result.append("&qt=").append("1"); // fixed queue time
		} catch (UnsupportedEncodingException e) {
			//  Ignore
		}

		return result.toString();
	}


}
