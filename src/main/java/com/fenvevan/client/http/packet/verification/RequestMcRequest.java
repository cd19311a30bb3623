package com.fenvevan.client.http.packet.verification;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.HttpRequestBuilder;
import com.fenvevan.client.http.packet.GenericRequest;

import java.io.UnsupportedEncodingException;

/**
 * This class represents a "Request Missed Call" request
 */
public class RequestMcRequest extends GenericRequest {
    private String msisdn;

    /**
     * Packet type 4 matches RequestMcResponse, which passes 4 to its superclass.
     */
    public RequestMcRequest(String apiEndPoint, String msisdn) {
        super(4, apiEndPoint + "address/mc/request/");
        addHeader(new HttpHeader("Accept", "application/json"));
        addHeader(new HttpHeader("Content-type", "application/json"));
        this.msisdn = msisdn;
    }

    public int getSubsystem() {
        return 0;    
    }

    /**
     * Returns only the URL-encoded MSISDN; the stored field keeps the plain value.
     */
    public String getHttpRequest() {
        try {
            return HttpRequestBuilder.encodeUri(msisdn);
        }catch(UnsupportedEncodingException e) {
            // if encoding fails just return the original unencoded MSISDN
        }
        return msisdn;
    }
}
