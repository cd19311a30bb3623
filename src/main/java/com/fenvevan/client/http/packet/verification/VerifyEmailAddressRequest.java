package com.fenvevan.client.http.packet.verification;

/**
 * This class represents a request to send an email verification
 */
public class VerifyEmailAddressRequest {
}
