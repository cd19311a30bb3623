package com.fenvevan.client.utils;

import java.security.SecureRandom;
import java.util.Random;

/**
 * 
 * A utility class which provides helper methods for authentication
 *
 */
public class AuthenticationUtil {
	/**
	 * Generate a random String password
	 * @param length
	 * @return String password
	 */
	public static final String generateRandomPassword(int length) {
		// Each character is drawn from codes 48 to 121, that is '0' through 'y', which includes
		// some punctuation between the digits and the letters. A length of zero or less gives an
		// empty string.
		Random generator = new SecureRandom();
		StringBuffer s = new StringBuffer();

		while (s.length() < length) {
			int c = 48 + generator.nextInt(74);
			s.append((char) c);
		}
		return s.toString();
	}
}
