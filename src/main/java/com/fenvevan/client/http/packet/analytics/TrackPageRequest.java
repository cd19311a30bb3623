package com.fenvevan.client.http.packet.analytics;

import com.fenvevan.client.http.AnalyticsContext;
import com.fenvevan.client.http.HttpRequestBuilder;
import com.fenvevan.client.http.packet.GenericAnalyticsRequest;

import java.io.UnsupportedEncodingException;

/**
 * GenericRequest for the Analytics endpoint.
 * 
 * <p>
 * Tracks an app page view.
 * </p>
 * 
 */
public class TrackPageRequest extends GenericAnalyticsRequest {

	private boolean sessionControl;
	private String page;
	private String referrer;

	/**
	 * Initializes a new instance of the <code>TrackPageRequest</code> class.
	 * 
	 * @param context
	 *            The context.
	 * @param page
	 *            The page name.
	 * @param referrer
	 *            The referrer.
	 * @throws IllegalArgumentException
	 *             Occurs if the page is empty.
	 */
	public TrackPageRequest(AnalyticsContext context, String page, String referrer) throws IllegalArgumentException {
		// Page views use packet type 8 and the "appview" hit type.
		super(8, "appview", context);

		if (page == null || page.length() == 0) {
			throw new IllegalArgumentException("No page specified");
		}

		this.page = page;
		this.referrer = referrer;
	}

	/**
	 * Gets the serialized Analytics http request.
	 * 
	 * @return The http request.
	 */
	public String getHttpRequest() {
		HttpRequestBuilder builder = new HttpRequestBuilder(false);

		try {
			builder.put("dp", page);
			// The same page name is sent under both "dp" and "cd".
			builder.put("cd", page);

			// The referrer is optional. When it is null or empty, the "dr" pair is left out rather
			// than sent blank.
			if (referrer != null && referrer.length() > 0) {
				builder.put("dr", referrer);
			}
		} catch (UnsupportedEncodingException e) {
			// Will not happen
		}

		// The page fields come before the base class parameters.
		return builder.toString().concat("&").concat(super.getHttpRequest());
	}
}
