/*
 * Endpoint variant that gives each accepted session the socket request decoder and the common
 * packet encoder. It also reports itself as the Socket endpoint type; accept, dispatch and
 * counting are inherited.
 */
package com.fenvevan.client.server;

import com.fenvevan.client.protocol.MXitProtocolConstants;
import com.fenvevan.client.protocol.common.ClientPacketEncoder;
import com.fenvevan.client.server.socket.ClientRequestDecoder;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

public class ClientSocketEndpoint extends ClientEndpoint {
    static final Logger log = Logger.getLogger(ClientSocketEndpoint.class);

    public ClientSocketEndpoint(ThreadPoolExecutor threadPool) {
        super(threadPool);
        DECODER = new ClientRequestDecoder();
        ENCODER = new ClientPacketEncoder();
    }

    public MXitProtocolConstants.ClientEndpointType getEndpointType() {
        return MXitProtocolConstants.ClientEndpointType.Socket;
    }
}
