package com.fenvevan.client.http.packet.verification;

/**
 * This class represents a response to an email verification
 */
public class VerifyEmailAddressResponse {
	/**
	 * Nothing is parsed here; only the subsystem is reported.
	 */
	public VerifyEmailAddressResponse() {
	}

	public int getSubSystem() {
		return 4;
	}
}
