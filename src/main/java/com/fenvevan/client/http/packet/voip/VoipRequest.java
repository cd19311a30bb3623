/*
 * Base for VoIP requests. It passes the packet type and URL to GenericRequest and keeps a resource
 * path that subclasses may return from getHttpRequest. It also adds the JSON Accept and
 * Content-type headers and reports subsystem 410003.
 */
package com.fenvevan.client.http.packet.voip;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.packet.GenericRequest;

/**
 * This class represents a base VoIP Request packet
 */
public class VoipRequest extends GenericRequest {    
	public String resourcePath;

    public VoipRequest(int packetType, String apiEndPoint, String resourcePath) {
        super(packetType, apiEndPoint);
        this.resourcePath = resourcePath;
        addHeader(new HttpHeader("Accept", "application/json"));
        addHeader(new HttpHeader("Content-type", "application/json"));
    }

    public int getSubsystem() {
        return 410003;
    }

    public String getHttpRequest() {
        return "";
    }
}
