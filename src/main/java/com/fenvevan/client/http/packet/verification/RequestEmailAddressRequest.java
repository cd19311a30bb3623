package com.fenvevan.client.http.packet.verification;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.packet.GenericRequest;

/**
 * This class represents a request to send a request for a verification email
 */
public class RequestEmailAddressRequest extends GenericRequest {    

    /**
     * The path is appended directly, so apiEndPoint must end with a separator: a base ending in
     * "/verify/" becomes ".../verify/email".
     */
    public RequestEmailAddressRequest(String apiEndPoint) {
        super(3, apiEndPoint + "email");
        addHeader(new HttpHeader("Accept", "application/json"));
        addHeader(new HttpHeader("Content-type", "application/json"));
        setIsPostRequest();
    }

    public int getSubsystem() {
        return 0;
    }

    /**
     * No body is built, so callers get null rather than an empty string.
     */
    public String getHttpRequest() {
        return null;
    }
}
