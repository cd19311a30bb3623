/*
 * Callbacks a Client raises for state changes, connect and login failures, unexpected closes,
 * incoming messages, presence changes and roster loads; anything an implementation throws is
 * passed to its exceptionCaught.
 */
package com.fenvevan.client.protocol.client;

import com.fenvevan.client.protocol.packet.RosterItem;

public abstract interface ClientListener {
	void statusChanged(Client client, Client.SessionState state);

	void connectFailed(Client client);

	void loginFailed(Client client, int errorCode, String errorMsg);

	void unexpectedConnectionClose(Client client);

	void messageReceived(Client client, RosterItem buddy, String message, int type, long flags, String msgId, long dateTime);

	void presenceChanged(Client client, RosterItem buddy);

	void rosterReceived(Client client);

	void exceptionCaught(Client client, Throwable cause);
}
