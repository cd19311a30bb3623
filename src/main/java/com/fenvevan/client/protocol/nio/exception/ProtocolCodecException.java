/*
 * Checked IOException subtype for codec errors, made from a message or a cause; getPacketLength
 * throws it when the header is bad.
 */
package com.fenvevan.client.protocol.nio.exception;

import java.io.IOException;

/**
 * Any exception related to message codecs.
 */
public class ProtocolCodecException extends IOException {
  private static final long serialVersionUID = 1L;

  public ProtocolCodecException(String message) {
    super(message);
  }

  public ProtocolCodecException(Throwable t) {
    super(t);
  }
}
