/*
 * Callback contract for objects registered through ClientEndpoint.addListener. The endpoint passes
 * itself and the session to each method, and routes any exception a callback throws back into that
 * listener's exceptionCaught.
 */
package com.fenvevan.client.server;

import com.fenvevan.client.protocol.nio.IdleStatus;
import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.packet.ClientPacket;

public interface ClientEndpointListener {
    void sessionOpened(ClientEndpoint clientEndpoint, IoSession ioSession);

    void sessionClosed(ClientEndpoint clientEndpoint, IoSession ioSession);

    void sessionIdle(ClientEndpoint clientEndpoint, IoSession ioSession, IdleStatus idleStatus);

    void exceptionCaught(ClientEndpoint clientEndpoint, IoSession ioSession, Throwable throwable);

    void packetReceived(ClientEndpoint clientEndpoint, IoSession ioSession, ClientPacket packet);

    void packetSent(ClientEndpoint clientEndpoint, IoSession ioSession, ClientPacket packet);

    void packetSendFailed(ClientEndpoint clientEndpoint, IoSession ioSession, ClientPacket packet);
}
