package com.fenvevan.client.http.packet.analytics;

import com.fenvevan.client.http.AnalyticsContext;
import com.fenvevan.client.http.HttpRequestBuilder;
import com.fenvevan.client.http.packet.GenericAnalyticsRequest;

import java.io.UnsupportedEncodingException;

/**
 * GenericRequest for the Analytics endpoint.
 * 
 * <p>
 * Tracks an app event.
 * </p>
 * 
 */
public class TrackEventRequest extends GenericAnalyticsRequest {

	private String category;
	private String action;
	private String label;
	private int value;

	/**
	 * Initializes a new instance of the <code>TrackEventRequest</code> class.
	 * 
	 * @param context
	 *            The context.
	 * @param category
	 *            Specifies the category that was triggered by the event.
	 * @param action
	 *            Specifies the action that was triggered by the event.
	 * @param label
	 *            Specifies additional data for the event.
	 * @param value
	 *            Additional event-specific data.
	 * @throws IllegalArgumentException
	 *             Occurs if the category or action is empty or the value is
	 *             negative.
	 */
	public TrackEventRequest(AnalyticsContext context, String category, String action, String label, int value)
			throws IllegalArgumentException {

		// Java runs the base constructor first, so it runs even for arguments that are rejected
		// below.
		super(10, "event", context);

		// Category and action are required; label is not checked, so it may be null or empty.
		if (category == null || category.length() == 0) {
			throw new IllegalArgumentException("No category specified.");
		}

		if (action == null || action.length() == 0) {
			throw new IllegalArgumentException("No action specified.");
		}

		// Zero is accepted and only negative values are rejected.
		if (value < 0) {
			throw new IllegalArgumentException("Value cannot be negative.");
		}

		this.category = category;
		this.action = action;
		this.label = label;
		this.value = value;
	}

	/**
	 * Gets the serialized Analytics http request.
	 * 
	 * @return The http request.
	 */
	public String getHttpRequest() {
		HttpRequestBuilder builder = new HttpRequestBuilder(false);

		try {
			builder.put("ec", category);
			builder.put("ea", action);
			if (label != null) builder.put("el", label);
			// The value goes out as decimal text, so 42 becomes "42". A null label is left out.
			builder.put("ev", String.valueOf(value));
		} catch (UnsupportedEncodingException e) {
			// Will not happen
		}

		// The event fields come before the base class parameters in the serialized request.
		return builder.toString().concat("&").concat(super.getHttpRequest());
	}

}
