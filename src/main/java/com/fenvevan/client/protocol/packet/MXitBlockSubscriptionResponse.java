/*
 * Response to command 33 with no records. The error constructor fixes version 0 and takes a
 * message, while the success constructor takes the version and sequence. toString puts the
 * superclass text in braces after the class name.
 */
package com.fenvevan.client.protocol.packet;

/********************************************************************
 * MXit block subscription response class.
 * 
 */
public class MXitBlockSubscriptionResponse extends MXitResponse {
  public MXitBlockSubscriptionResponse(int seqNo, int err, String errMsg) {
    super(0, seqNo, 33, err, errMsg);
  }
  
  public MXitBlockSubscriptionResponse(int version, int seqNo) {
    super(version, seqNo, 33);
  }
  
  protected void getRecords(StringBuilder rec) {
  }
  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("MXitBlockSubscriptionResponse ");
    sb.append("{");
    sb.append(super.toString());
    sb.append("}");
    return sb.toString();
  }
}
