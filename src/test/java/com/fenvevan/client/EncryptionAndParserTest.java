package com.fenvevan.client;

import static org.junit.Assert.assertEquals;

import com.fenvevan.client.protocol.util.Encryption;
import com.fenvevan.client.utils.MarkupUtils;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Job 6: password encryption and the message text parser on sample input.
 */
public class EncryptionAndParserTest {

	@Test
	public void passwordIsAesOfPrefixedTextUnderThePaddedKey() throws Exception {
		String sent = Encryption.encrypt("CID", "secret");

		// Read back without the library: Base64, then AES/ECB under "CID" padded to 16 characters.
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("CID0383452343567".getBytes("ISO-8859-1"), "AES"));
		byte[] plain = aes.doFinal(Base64.getDecoder().decode(sent));
		assertEquals(16, plain.length);
		assertEquals("<mxit/>secret", new String(plain, 0, 13, "UTF-8"));
		assertEquals(3, plain[15]); // ISO 10126: the last byte counts the padding

		assertEquals("secret", Encryption.decrypt("CID", Encryption.MXITENCRYPTED_52 + sent));
	}

	@Test
	public void parserSplitsMarkupEmoticonsAndText() {
		String text = "*hi* there :-) (H)";
		assertEquals(Arrays.asList(":-)", "(H)"), MarkupUtils.getEmoticonShortcutsFromString(text));
		assertEquals("hi there :-) (H)", MarkupUtils.stripMarkup(text));
		assertEquals("hi there  ", MarkupUtils.stripMarkupAndEmoticons(text));
	}
}
