/*
 * Packet type codes for address book upload: request 1, response 2.
 */
package com.fenvevan.client.socket.packet.addressbook;

public interface AddressbookPacketType {

	public static final int UPLOAD_ADDRESSBOOK = 1;

	public static final int UPLOAD_ADDRESSBOOK_RESPONSE = 2;
}
