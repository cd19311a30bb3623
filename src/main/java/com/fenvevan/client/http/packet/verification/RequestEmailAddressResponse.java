package com.fenvevan.client.http.packet.verification;

/**
 * This class represents a response to a request to send a verification email.
 */
public class RequestEmailAddressResponse {

    /**
     * This is not a GenericRestResponse, so no response body is parsed here.
     */
    public RequestEmailAddressResponse() {
    }

    public int getSubSystem() {
        return 4;
    }
}
