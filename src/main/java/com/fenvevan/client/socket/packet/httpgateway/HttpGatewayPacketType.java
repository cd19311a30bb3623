/*
 * Packet type codes for gateway requests (1) and gateway responses (2).
 */
package com.fenvevan.client.socket.packet.httpgateway;

public interface HttpGatewayPacketType 
{
    int HTTP_GATEWAY_REQUEST = 0x0001;
    int HTTP_GATEWAY_RESPONSE = 0x0002;
}
