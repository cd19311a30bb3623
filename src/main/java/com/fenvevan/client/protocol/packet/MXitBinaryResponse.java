/*
 * Response with isBinary true that accepts any opcode, with an optional error code and message.
 * getRecords, the text-record hook of MXitResponse, appends nothing here.
 */
package com.fenvevan.client.protocol.packet;

import org.apache.log4j.Logger;

/**
 * Binary response class.
 * 
 */
public class MXitBinaryResponse extends MXitResponse {
  static final Logger log = Logger.getLogger(MXitBinaryResponse.class);

  public MXitBinaryResponse(int version, int seqNo, int opcode) {
    super(version, seqNo, opcode);
  }
  
  public MXitBinaryResponse(int version, int seqNo, int opcode, int err, String errMsg) {
    super(version, seqNo, opcode, err, errMsg);
  }

  protected boolean isBinary() {
    return true;
  }

  /**
   * This method should never be reached for binary responses.
   */
  @Deprecated
  protected void getRecords(StringBuilder rec) {
    // Only logs a warning; the record builder is left untouched.
    log.warn("MXitGetBinaryResponse.getRecords: should not be called");
  }
}
