/*
 * Adds client subsystem codes; PayloadFactory maps CARD to ChatCardPayload.
 */
package com.fenvevan.comms.payload;

public interface SubsystemType extends com.fenvevan.client.socket.packet.SubsystemType {

   int CLIENT_TEXT = 10000;
   int CLIENT_MEDIA = 10001;
   int CLIENT_VOIP = 10002;
   int CARD = 410000;
}
