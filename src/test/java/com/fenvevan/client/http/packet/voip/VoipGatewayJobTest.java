/*
 * Runs the VoIP account steps without a socket. send wraps each request in an HttpGatewayRequest,
 * encodes it to JSON, gives it to HttpStandIns.gateway with a client address, and parses the JSON
 * reply into an HttpGatewayResponse. Each test casts the wrapped response to the type it expects.
 * The account test depends on step order: search finds nothing before creation, and each later
 * call needs the account id and the latest etag from the step before.
 */
package com.fenvevan.client.http.packet.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvevan.client.http.packet.GenericRequest;
import com.fenvevan.client.http.packet.GenericResponse;
import com.fenvevan.client.http.packet.voip.entities.DidHolder;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.httpgateway.HttpGatewayRequest;
import com.fenvevan.client.socket.packet.httpgateway.HttpGatewayResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.http.HttpStandIns;

/**
 * VoIP account preparation (VoipAccountManager's order: search, create, register an endpoint,
 * allocate a number) as gateway packets (200035) built and read by the client's own classes, answered
 * by the stand-in's gateway the way the messaging stand-in hands them on.
 */
public class VoipGatewayJobTest {

    private static HttpStandIns standIns;
    private static String voipUrl;

    @BeforeClass
    public static void start() throws Exception {
        standIns = HttpStandIns.start(0, "127.0.0.1:9119");
        // The VoIP service is reached under the server's base URL.
        voipUrl = standIns.baseUrl() + "voip/";
    }

    @AfterClass
    public static void stop() {
        standIns.stop();
    }

    private static GenericResponse send(GenericRequest request) throws Exception {
        HttpGatewayRequest packet = new HttpGatewayRequest(request);
        JSONObject reply = standIns.gateway(new JSONObject(packet.encode()), "127.0.0.1");
        HttpGatewayResponse response = new HttpGatewayResponse();
        response.parse(reply.toString());
        // The response type depends on what the gateway reply holds; a caller that casts to the
        // wrong type gets a ClassCastException.
        return response.genericResponse;
    }

    @Test
    public void anAccountIsCreatedGivenAnEndpointAndANumber() throws Exception {
        VoipSearchAccountResponse none = (VoipSearchAccountResponse) send(new VoipSearchAccountRequest(voipUrl, "alice"));
        // Before the account exists, search returns 404 and no account id.
        assertEquals(404, none.getHttpStatusCode());
        assertNull(none.getAccountId());

        VoipCreateAccountResponse created = (VoipCreateAccountResponse) send(new VoipCreateAccountRequest(voipUrl, "alice", null, null, "ZA"));
        assertEquals(200, created.getHttpStatusCode());
        assertEquals("alice", created.getAccountName());
        String id = created.getAccountId();

        VoipRegisterEndpointResponse stale = (VoipRegisterEndpointResponse) send(new VoipRegisterEndpointRequest(voipUrl, id,
                "alice", "imsi-1", "imei-1", "Acme/Phone", "Android 15", "ZA", "0"));
        // Registering with etag "0" instead of the etag from creation is refused with 412.
        assertEquals(412, stale.getHttpStatusCode());

        VoipRegisterEndpointResponse registered = (VoipRegisterEndpointResponse) send(new VoipRegisterEndpointRequest(voipUrl, id,
                "alice", "imsi-1", "imei-1", "Acme/Phone", "Android 15", "ZA", created.getEtag()));
        assertEquals(200, registered.getHttpStatusCode());
        assertEquals("alice", registered.getVoipEndpoint().getName());
        assertEquals("127.0.0.1", registered.getVoipEndpoint().getLocation().getClientIp());
        // The expiry is compared against the wall clock, so it must lie in the future.
        assertTrue(registered.getVoipEndpoint().getExpiryTimestamp() > System.currentTimeMillis());

        // Allocation uses the etag from the registration reply, not the one from creation.
        VoipAllocateDIDResponse number = (VoipAllocateDIDResponse) send(new VoipAllocateDIDRequest(voipUrl, id, registered.getEtag(), "alice"));
        assertEquals(200, number.getHttpStatusCode());
        assertEquals("alice", number.getDidHolder().getUserId());

        VoipGetAccountResponse account = (VoipGetAccountResponse) send(new VoipGetAccountRequest(voipUrl, id));
        // The allocated number must show up as the account's first number.
        assertEquals(number.getDidHolder().getDid(), ((DidHolder) account.getDids().get(0)).getDid());
        // After creation, the same search that returned 404 now finds the account id.
        assertEquals(id, ((VoipSearchAccountResponse) send(new VoipSearchAccountRequest(voipUrl, "alice"))).getAccountId());
    }

    /** An endpoint whose SIP server is named without a port is still read, with an empty port. */
    @Test
    public void anEndpointWithoutASipPortIsRead() {
        VoipGetAccountResponse account = new VoipGetAccountResponse();
        // The reply is parsed directly, without the gateway. Its sipServer value has no ":port"
        // part.
        account.parseResponse("{\"accountId\":\"a1\",\"accountName\":\"alice\",\"endpoints\":[{\"device\":\"Acme\","
                + "\"imei\":\"1\",\"imsi\":\"2\",\"location\":{\"clientIp\":\"127.0.0.1\",\"countryCode\":\"ZA\"},"
                + "\"name\":\"alice\",\"os\":\"Android\",\"sipPassword\":\"pw\",\"sipServer\":\"sip.test\",\"expiryTimestamp\":1}]}");
        assertEquals("sip.test", account.getEndpoints()[0].getSipServerAddress());
        // The missing port comes back as an empty string rather than null.
        assertEquals("", account.getEndpoints()[0].getSipServerPort());
    }
}
