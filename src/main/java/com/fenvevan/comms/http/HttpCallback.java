package com.fenvevan.comms.http;

import com.fenvevan.client.http.packet.GenericResponse;

/**
 * HTTP Callback interface to handle HTTP responses
 * 
 */
public interface HttpCallback {
    /**
     * The callback which should be called when and HTTP event has completed.
     * 
     * @param response
     *            The response from the HTTP request
     */
    public void httpCallback(GenericResponse response);
}
