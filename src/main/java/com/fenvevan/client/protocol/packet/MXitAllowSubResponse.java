/*
 * Response to command 52 with no records. One constructor gives an error reply with version 0 and
 * a message; the other gives a plain success.
 */
package com.fenvevan.client.protocol.packet;

public class MXitAllowSubResponse extends MXitResponse {
  public MXitAllowSubResponse(int seqNo, int err, String errMsg) {
    super(0, seqNo, 52, err, errMsg);
  }
  
  public MXitAllowSubResponse(int version, int seqNo) {
    super(version, seqNo, 52);
  }
  
  protected void getRecords(StringBuilder rec) {
  }
  
  public String toString() {
    return "MXitAllowSubResponse {" + super.toString() + "}";
  }
}
