/*
 * Converts between bytes and standard Base64 text through two lookup tables that base64_initialise
 * builds once; the static encode and decode methods read those tables, so base64_initialise must
 * run before either. The instance wrappers turn a failure into null or an empty string.
 */
package com.fenvevan.client.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 
 * A utility class for the methods required to base 64 encode and decode data
 *
 */
public class Base64 {

	private static final int BASE64_PADDING = '=';
	private static byte[] base64_encodingTable;
	/**
	 * Indexed by character code, 128 entries; each alphabet character maps back to its 6-bit
	 * position and any other character below 128 reads as 0.
	 */
	private static byte[] base64_decodingTable;

	public static byte[] base64_decode(String text) throws IOException {
		if (text == null) {
			return null;
		}

		int length = text.length();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte b1, b2, b3, b4;

		// Stops before the final four characters so the tail block below can handle padding; with
		// exactly four characters this loop does not run, and text shorter than four yields an
		// empty array.
		for (int i = 0; i < length - 4; i += 4) {
			/* 4 bytes -> 3 bytes */
			b1 = base64_decodingTable[text.charAt(i)];
			b2 = base64_decodingTable[text.charAt(i + 1)];
			b3 = base64_decodingTable[text.charAt(i + 2)];
			b4 = base64_decodingTable[text.charAt(i + 3)];
			// Each output byte joins bits from two 6-bit values; write keeps only the low eight
			// bits, so bits shifted above them drop out.
			out.write((b1 << 2) | (b2 >> 4));
			out.write((b2 << 4) | (b3 >> 2));
			out.write((b3 << 6) | b4);
		}

		if (length >= 4) {
			/* 1 to 3 bytes left (padding) */
			char char1 = text.charAt(length - 4);
			char char2 = text.charAt(length - 3);
			char char3 = text.charAt(length - 2);
			char char4 = text.charAt(length - 1);

			b1 = base64_decodingTable[char1];
			b2 = base64_decodingTable[char2];
			out.write((b1 << 2) | (b2 >> 4));

			// Two '=' leave only the first byte, one '=' adds a second, and no padding gives all
			// three.
			if (char3 != BASE64_PADDING) {
				if (char4 == BASE64_PADDING) {
					out.write((base64_decodingTable[char3] >> 2) | (b2 << 4));
				} else {
					b3 = base64_decodingTable[char3];
					b4 = base64_decodingTable[char4];
					out.write((b2 << 4) | (b3 >> 2));
					out.write((b3 << 6) | b4);
				}
			}
		}

		return out.toByteArray();
	}

	public static String base64_encode(byte[] binaryData) throws IOException {
		if (binaryData == null) {
			return "";
		}

		int length = binaryData.length;
		int unpadded_bytes = length % 3;
		int unpadded_length = length - unpadded_bytes;
		// Each full 3-byte group makes 4 characters and 1 or 2 leftover bytes make one more padded
		// group, so 5 bytes give 4 + 4 = 8.
		int out_length = 4 * (unpadded_length / 3) + (unpadded_bytes == 0 ? 0 : 4);
		byte[] out = new byte[out_length];
		int output_index = 0;

		for (int i = 0; i < unpadded_length; i += 3) {
			// i = input_index
			int r0 = binaryData[i] & 0xff;
			int r1 = binaryData[i + 1] & 0xff;
			int r2 = binaryData[i + 2] & 0xff;

			out[output_index++] = base64_encodingTable[(r0 >>> 2) & 0x3f];
			out[output_index++] = base64_encodingTable[((r0 << 4) | (r1 >>> 4)) & 0x3f];
			out[output_index++] = base64_encodingTable[((r1 << 2) | (r2 >>> 6)) & 0x3f];
			out[output_index++] = base64_encodingTable[r2 & 0x3f];
		}

		/* padding */
		if (unpadded_bytes != 0) {
			int r0 = binaryData[unpadded_length] & 0xff;
			out[output_index++] = base64_encodingTable[(r0 >>> 2) & 0x3f];
			if (unpadded_bytes == 1) {
				out[output_index++] = base64_encodingTable[(r0 << 4) & 0x3f];
				// One leftover byte gives two characters plus two '=', this one and the one after
				// the branch; two leftover bytes give three characters and one '='.
				out[output_index++] = BASE64_PADDING;
			} else {
				int r1 = binaryData[unpadded_length + 1] & 0xff;
				out[output_index++] = base64_encodingTable[((r0 << 4) | (r1 >>> 4)) & 0x3f];
				out[output_index++] = base64_encodingTable[(r1 << 2) & 0x3f];
			}
			out[output_index++] = BASE64_PADDING;
		}

		return new String(out);
	}

	public static void base64_initialise() {
		if (base64_encodingTable == null || base64_decodingTable == null) {
			base64_encodingTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
			base64_decodingTable = new byte[128];

			for (int i = 0; i < base64_encodingTable.length; i++) {
				base64_decodingTable[base64_encodingTable[i]] = (byte) i;
			}

		}
	}

	public byte[] decodeBase64(String text) {
		byte[] bytes = null;
		try {
			bytes = base64_decode(text);
		} catch (IOException ex) {
			return null;
		}
		return bytes;
	}

	public String encodeBase64(byte[] data) {
		String bytes = "";
		try {
			bytes = base64_encode(data);
		} catch (Exception ex) {
		}
		return bytes;
	}
}
