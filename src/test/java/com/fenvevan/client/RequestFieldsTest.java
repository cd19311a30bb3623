/*
 * Checks what request classes produce, without any network. Socket requests are written into a
 * 1024-byte buffer and read back as text. Analytics requests are checked as query strings split
 * into pairs. A gateway request is decoded as JSON so its header can be compared with its body.
 */
package com.fenvevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvevan.client.http.AnalyticsContext;
import com.fenvevan.client.http.packet.GenericAnalyticsRequest;
import com.fenvevan.client.http.packet.activation.GetLocationRequest;
import com.fenvevan.client.http.packet.analytics.SessionRequest;
import com.fenvevan.client.http.packet.analytics.TrackEventRequest;
import com.fenvevan.client.http.packet.analytics.TrackExceptionRequest;
import com.fenvevan.client.http.packet.analytics.TrackPageRequest;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.protocol.packet.MXitRequest;
import com.fenvevan.client.protocol.packet.MXitUpdateCtcInfoRequest;
import com.fenvevan.client.protocol.packet.MxitSplashClickRequest;
import com.fenvevan.client.protocol.packet.notification.MXitClearNotificationTokensForUserRequest;
import com.fenvevan.client.protocol.packet.notification.MXitClearNotificationTokensRequest;
import com.fenvevan.client.protocol.packet.notification.MXitGetNotificationTokensRequest;
import com.fenvevan.client.protocol.packet.notification.MXitSetNotificationTokensRequest;
import com.fenvevan.client.socket.packet.httpgateway.HttpGatewayRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Request fields: what the requests put on the wire.
 */
public class RequestFieldsTest {

	/**
	 * The buffer's position after writing marks the end of the packet, so only the written bytes
	 * are read. ISO-8859-1 maps each byte to exactly one char, which keeps the NUL separators as
	 * "\0".
	 */
	private static String wire(MXitRequest request) throws Exception {
		ByteBuffer buf = request.getSocketPacket(ByteBuffer.allocate(1024), false);
		return new String(buf.array(), 0, buf.position(), "ISO-8859-1");
	}

	@Test
	public void callersSequenceIsSentAsTheSequence() throws Exception {
		// Every request gets "m1" as its id and 7 as its sequence argument. The first two also
		// take 99, which must not appear as the sequence.
		MXitRequest[] requests = { new MXitUpdateCtcInfoRequest(74, "m1", 99, 7, "g", "m2", "nick"),
				new MxitSplashClickRequest(74, "m1", 99, 7, "splash"), new MXitGetNotificationTokensRequest(74, 7, "m1"),
				new MXitSetNotificationTokensRequest(74, 7, "m1"), new MXitClearNotificationTokensRequest(74, 7, "m1"),
				new MXitClearNotificationTokensForUserRequest(74, 7, "m1") };
		for (MXitRequest r : requests) {
			// The check expects "id=m1", a NUL, "s=7", a NUL, then "cm=" at the very start. The
			// class name is the message, so a failure names the request.
			assertTrue(r.getClass().getSimpleName(), wire(r).startsWith("id=m1\0s=7\0cm="));
		}
	}

	@Test
	public void analyticsQueryHoldsEachFieldOnce() throws Exception {
		AnalyticsContext context = new AnalyticsContext("http://127.0.0.1/collect", "UA-1", "c1", "app", "1.0");
		// the event's label is optional
		GenericAnalyticsRequest[] requests = { new TrackPageRequest(context, "home", null),
				new TrackEventRequest(context, "cat", "act", null, 3), new SessionRequest(context, true),
				new TrackExceptionRequest(context, "oops") };
		// own[i] is the pair unique to requests[i], so the two arrays must stay aligned by index.
		String[] own = { "dp=home", "ec=cat", "sc=start", "exd=oops" };
		for (int i = 0; i < requests.length; i++) {
			String query = requests[i].getHttpRequest();
			assertTrue(query, query.startsWith("?"));
			// The leading "?" is dropped before splitting on "&".
			List<String> pairs = Arrays.asList(query.substring(1).split("&"));
			assertTrue(query, pairs.containsAll(Arrays.asList(own[i], "v=1", "tid=UA-1", "qt=1")));
			int hitTypes = 0;
			for (String p : pairs) {
				// Only pairs whose key is exactly "t" count. "tid=UA-1" starts with "ti", so it is
				// not mistaken for a hit type, and exactly one hit type is required.
				if (p.startsWith("t=")) hitTypes++;
				// No "el=" pair may appear: the event's label is null, and the other requests have
				// none.
				assertFalse(query, p.startsWith("el="));
			}
			assertEquals(query, 1, hitTypes);
		}
	}

	@Test
	public void gatewayRequestCarriesItsContentLength() throws Exception {
		GetLocationRequest location = new GetLocationRequest("http://127.0.0.1/", "1", "2", "3", "4");
		JSONObject json = new JSONObject(new HttpGatewayRequest(location).encode());

		// The first value of the Content-Length header must equal the body's String length,
		// compared as text.
		assertEquals(String.valueOf(json.getString("body").length()),
				json.getJSONObject("headers").getJSONArray("Content-Length").getString(0));
	}
}
