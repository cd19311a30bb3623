/*
 * Endpoint variant that gives each accepted session the http request decoder and response encoder.
 * It also reports itself as the HTTP endpoint type; all other behaviour comes from ClientEndpoint.
 */
package com.fenvevan.client.server;

import com.fenvevan.client.protocol.MXitProtocolConstants;
import com.fenvevan.client.server.http.ClientRequestDecoder;
import com.fenvevan.client.server.http.ClientResponseEncoder;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

public class ClientHttpEndpoint extends ClientEndpoint {
    static final Logger log = Logger.getLogger(ClientHttpEndpoint.class);

    public ClientHttpEndpoint(ThreadPoolExecutor threadPool) {
        super(threadPool);

        // Set here so that they are ready before start(), because sessionCreated attaches them to
        // every session.
        DECODER = new ClientRequestDecoder();
        ENCODER = new ClientResponseEncoder();
    }

    public MXitProtocolConstants.ClientEndpointType getEndpointType() {
        return MXitProtocolConstants.ClientEndpointType.HTTP;
    }
}
