package com.fenvevan.client.http.packet.verification;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.HttpRequestBuilder;
import com.fenvevan.client.http.packet.GenericRequest;

import java.io.UnsupportedEncodingException;

/**
 * This class represents a "Request Missed Call Status" request
 */
public class RequestMcStatusRequest extends GenericRequest {
    private String uid;

	/**
	 * Packet type 5 matches RequestMcStatusResponse. The path ends in "/" so that the encoded uid
	 * can follow it.
	 */
	public RequestMcStatusRequest(String apiEndPoint, String uid) {
        super(5, apiEndPoint + "address/mc/status/");
        addHeader(new HttpHeader("Accept", "application/json"));
        addHeader(new HttpHeader("Content-type", "application/json"));
        this.uid = uid;
        
    }

    public int getSubsystem() {
        return 0;    
    }

    /**
     * Returns only the URL-encoded uid; the stored field keeps the plain value.
     */
    public String getHttpRequest() {
        try {
            return HttpRequestBuilder.encodeUri(uid);
        }catch(UnsupportedEncodingException e) {
            // if encoding fails just return the original unencoded uid
        }
        return uid;
    }
}
