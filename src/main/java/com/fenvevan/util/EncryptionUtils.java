/*
 * Builds a string from an id followed by the last eight characters of a pin, or by the whole pin
 * if it is shorter, and removes a fixed marker prefix from text that starts with it.
 */
package com.fenvevan.util;

public class EncryptionUtils
{
  public static final String PREFIX = "<mxitencrypted ver=\"5.2\"/>";

  public static String createTransportKey(String mxitPin, String mxitId)
  {
    String last8CharsOfPin;
    if(mxitPin.length() > 8)
      last8CharsOfPin = mxitPin.substring(mxitPin.length() - 8);
    else
      last8CharsOfPin = mxitPin;

    return mxitId + last8CharsOfPin;
  }

  public static String stripPrefix(String cryptoText)
  {
    if(cryptoText.startsWith(PREFIX))
      return cryptoText.substring(PREFIX.length());

    return cryptoText;
  }
}
