package com.fenvevan.client.http.packet.analytics;

import com.fenvevan.client.http.AnalyticsContext;
import com.fenvevan.client.http.HttpRequestBuilder;
import com.fenvevan.client.http.packet.GenericAnalyticsRequest;

import java.io.UnsupportedEncodingException;

/**
 * GenericRequest for the Analytics endpoint.
 * 
 * <p>
 * Responsible for initiating and terminating an analytics session.
 * </p>
 * 
 */
public class SessionRequest extends GenericAnalyticsRequest {

	private boolean isSessionStart;

	/**
	 * Initializes a new instance of the <code>SessionRequest</code> class.
	 * 
	 * @param context
	 *            The context.
	 * @param isSessionStart
	 *            Determines if the session should start or terminate.
	 */
	public SessionRequest(AnalyticsContext context, boolean isSessionStart) throws IllegalArgumentException {
		// Session start and end are sent with the same packet type 10 and "event" hit type as
		// TrackEventRequest.
		super(10, "event", context);

		this.isSessionStart = isSessionStart;
	}

	/**
	 * Gets the serialized Analytics http request.
	 * 
	 * @return The http request.
	 */
	public String getHttpRequest() {
		// True sends "sc" as "start"; false sends "end".
		String session = isSessionStart ? "start" : "end";

		HttpRequestBuilder builder = new HttpRequestBuilder(false);

		try {
			builder.put("sc", session);
		} catch (UnsupportedEncodingException e) {
			// Will not happen
		}

		// This request's own pair comes first, and the base class parameters are appended after
		// it.
		return builder.toString().concat("&").concat(super.getHttpRequest());
	}
}
