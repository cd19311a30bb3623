/*
 * Integer codes for verification commands, from one-time passwords to missed-call checks, with
 * zero as Unknown.
 */
package com.fenvevan.client.http.packet;

public interface VerificationCommandType {

	public static final int Unknown = 0;

	public static final int Otp = 1;

	public static final int OtpVerify = 2;

	public static final int Email = 3;

	public static final int MissCallVerificationRequest = 4;

	public static final int MissCallVerificationStatus = 5;
}
