/*
 * Holds status code constants, and two of the names share 404, so a 404 alone cannot tell those
 * two cases apart.
 */
package com.fenvevan.client.http.packet.voip;

public interface VoipStatusCode {

	int SUCCESS = 200;
	int INVALID_REQUEST = 400;
	int ACCOUNT_NOT_FOUND = 404;
	int DID_NOT_ALLOCATED_TO_ACCOUNT = 404;
	int UPDATE_CONFLICT = 412;
	int GENERAL_ERROR = 500;
}
