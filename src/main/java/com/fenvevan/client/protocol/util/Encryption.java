package com.fenvevan.client.protocol.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides methods for encrypting and decrypting a string.
 * 
 */
public class Encryption {

    public static final String MXITENCRYPTED       = "<mxitencrypted";
    public static final String MXITENCRYPTED_52    = "<mxitencrypted ver=\"5.2\"/>";

    private static final String AES                       = "AES";
    private static final String AES_ECB_ISO10126PADDING   = "AES/ECB/ISO10126Padding";
    private static final String PATTERN_PREFIX            = "<mxit/>";
    private static final int PATTERN_PREFIX_LEN      = PATTERN_PREFIX.length();
    private static final String PAD_STRING                = "6170383452343567";
    private static final String XML_END_TAG               = "/>";
    private static final int XML_END_TAG_LEN         = XML_END_TAG.length();

    /**
     * This method takes a key and a data (text) string as input and returns the encrypted string. Note that this
     * version only uses AES with the ECB Mode.
     */
    public static String encrypt(String skey, String data)
            throws Exception {
        byte[] key = padKey(skey);

        String sdata = removeHeader(data);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Writer utf8 = new OutputStreamWriter(bos, "UTF8");
        utf8.write(PATTERN_PREFIX, 0, PATTERN_PREFIX_LEN);
        utf8.write(sdata, 0, sdata.length());
        utf8.flush();

        byte[] bytes = bos.toByteArray();
        bos.close();

        Cipher aes =  Cipher.getInstance(AES_ECB_ISO10126PADDING);
        SecretKeySpec keySpec = new SecretKeySpec(key, AES);
        aes.init(Cipher.ENCRYPT_MODE, keySpec);

        return Base64.encodeBytes(aes.doFinal(bytes), 8);
    }

    /**
     * This method takes a key and an AES encrypted data string as input and returns the decrypted string. Note that
     * this version only uses AES with the ECB Mode.
     */
    public static String decrypt(String skey, String data)
            throws Exception {

        byte[] key = padKey(skey);

        Cipher aes =  Cipher.getInstance(AES_ECB_ISO10126PADDING);
        SecretKeySpec skeySpec = new SecretKeySpec(key, AES);
        aes.init(Cipher.DECRYPT_MODE, skeySpec);

        String sdata = removeHeader(data);

        byte[] dec = aes.doFinal(Base64.decode(sdata));
        String decrypted = new String(dec, "UTF8");

        if (!decrypted.startsWith(PATTERN_PREFIX)) {
            throw new Exception("Decryption failed - prefix not found: " + data);
        }
        return decrypted.substring(PATTERN_PREFIX_LEN, decrypted.length());
    }

    /**
     * Remove the optional <mxitencrypted ver="x.y"/> - header if one is present.
     * 
     * @return The data string without the header
     */
    private static String removeHeader(String data)
            throws Exception {
        String sdata = data;

        if (sdata.startsWith(MXITENCRYPTED)) {
            // look for the closing /> to ensure that its correctly formatted
            int pos = sdata.indexOf(XML_END_TAG);
            if (pos == -1) {
                throw new Exception("Invalid header, cannot decrypt.");
            }

            // now chop the header off
            sdata = sdata.substring(pos + XML_END_TAG_LEN, sdata.length());
        }

        return sdata;
    }

    /**
     * Truncates the key to 16 characters or pads it up to 16 characters.
     */
    private static byte[] padKey(String skey) {
        StringBuilder sb = new StringBuilder();

        if (skey.length() > 16) {
            sb.append(skey.substring(0, 16));
        }
        else {
            sb.append(skey);
        }

        int pwdlen = sb.length();
        if (pwdlen < 16) {
            sb.append(PAD_STRING.substring(pwdlen, 16));
        }

        return MXitCharSet.getLatin1Bytes(sb.toString());
    }

    public static byte[] hexStringToByteArray(String input) {
        int j = 0;
        byte[] data = new byte[input.length() / 2];
        for (j = 0; j < input.length(); j+=2) {
            data[j/2] = (byte) Integer.parseInt(input.substring(j, j + 2), 16);
        }

        return data;
    }

    public static String byteArrayToHexString(byte[] data) {
        int j = 0;
        StringBuffer b = new StringBuffer();
        for (j = 0; j < data.length; j++) {
            String hex = Integer.toHexString(data[j]);
            if (hex.length() == 1) {
                b.append("0");
                b.append(hex);
            }
            else {
                b.append(hex.substring(hex.length() - 2, hex.length()));
            }
        }

        return b.toString();
    }
}
