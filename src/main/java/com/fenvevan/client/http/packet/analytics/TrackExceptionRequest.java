package com.fenvevan.client.http.packet.analytics;

import com.fenvevan.client.http.AnalyticsContext;
import com.fenvevan.client.http.HttpRequestBuilder;
import com.fenvevan.client.http.packet.GenericAnalyticsRequest;

import java.io.UnsupportedEncodingException;

/**
 * GenericRequest for the Analytics endpoint.
 * 
 * <p>
 * Tracks an app exception.
 * </p>
 * 
 */
public class TrackExceptionRequest extends GenericAnalyticsRequest {

	private String description;

	/**
	 * Initializes a new instance of the <code>TrackExceptionRequest</code>
	 * class.
	 * 
	 * @param context
	 *            The context.
	 * @param description
	 *            Specifies the exception description (max 150 chars).
	 * @throws IllegalArgumentException
	 *             Occurs if the description is empty.
	 */
	public TrackExceptionRequest(AnalyticsContext context, String description) {
		// Exceptions use packet type 9 and the "exception" hit type, not the 10 and "event" that
		// events use.
		super(9, "exception", context);

		// Only null or empty is rejected, so a description of only spaces passes.
		if (description == null || description.length() == 0) {
			throw new IllegalArgumentException("No description specified");
		}

		// Longer text is cut to its first 150 characters without an error. For example, a 200
		// character description keeps characters 0 to 149.
		if (description.length() > 150) {
			this.description = description.substring(0, 150);
		} else {
			this.description = description;
		}
	}

	/**
	 * Gets the serialized Analytics http request.
	 * 
	 * @return The http request.
	 */
	public String getHttpRequest() {
		HttpRequestBuilder builder = new HttpRequestBuilder(false);

		try {
			builder.put("exd", description);
		} catch (UnsupportedEncodingException e) {
			// Will not happen
		}

		return builder.toString().concat("&").concat(super.getHttpRequest());
	}
}
