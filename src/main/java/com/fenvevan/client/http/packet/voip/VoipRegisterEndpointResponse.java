/*
 * Parses an endpoint registration reply with the inherited account-and-endpoints parse, then keeps
 * the first parsed endpoint, or null when none was parsed.
 */
package com.fenvevan.client.http.packet.voip;

import com.fenvevan.client.http.packet.voip.entities.VoipEndpoint;

/**
 * This class represents a response to a request for registering an Endpoint
 */
public class VoipRegisterEndpointResponse extends VoipGetAccountResponse {
    private VoipEndpoint endpoint;

    public VoipRegisterEndpointResponse() {
        super(VoipPacketType.REGISTER_ENDPOINT_RESPONSE);
    }

    public VoipEndpoint getVoipEndpoint() {
        return endpoint;
    }

    public void parseResponse(String responseMessage) {
        super.parseResponse(responseMessage);
        // Index 0 may itself be null if the endpoint parse failed on the first entry.
        endpoint = (getEndpoints() != null && getEndpoints().length > 0) ? getEndpoints()[0] : null;
    }
}
