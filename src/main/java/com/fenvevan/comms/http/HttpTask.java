package com.fenvevan.comms.http;

import com.fenvevan.client.http.packet.GenericRequest;
import com.fenvevan.client.http.packet.GenericResponse;

/**
 * An object representing a HTTP event This object is used as the item placed in
 * the HTTP Queue
 * 
 */
public class HttpTask {

    // The HTTP request
    public GenericRequest request;
    // The HTTP response
    public GenericResponse response;
    // The callback to invoke once the HTTP event completes
    public HttpCallback callbackListner;
    // Specifies if the callback should be invoked on the UI thread
    public boolean runCallbackOnUiThread;
}
