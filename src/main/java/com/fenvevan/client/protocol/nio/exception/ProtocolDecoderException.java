package com.fenvevan.client.protocol.nio.exception;

/**
 * Any exception related to decoding binary messages received over the wire.
 */
public class ProtocolDecoderException extends Exception {
  /**
   * Unlike ProtocolCodecException, this is a plain checked Exception, not an IOException.
   */
  private static final long serialVersionUID = 1L;  
  public ProtocolDecoderException() {
    super();
  }

  public ProtocolDecoderException(String message) {
    super(message);
  }
}
