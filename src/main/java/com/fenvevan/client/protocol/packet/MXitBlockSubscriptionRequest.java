/*
 * Request for command 33 that carries one JID. Its ms section is "ms=" followed by the JID, or by
 * nothing when the JID is null, and its cr section is empty.
 */
package com.fenvevan.client.protocol.packet;

/********************************************************************
 * MXit block subscription request class.
 * 
 */
public class MXitBlockSubscriptionRequest extends MXitRequest {
  private String msJid = null;

  /**
   * Takes sequence before sessionId but hands them to MXitRequest as sessionId then sequence, so
   * callers must follow this signature's order and not the superclass's.
   */
  public MXitBlockSubscriptionRequest(int version, String msisdn, int sequence, int sessionId,
      String msJid) {
    super(version, sessionId, sequence, 33, msisdn);
    this.msJid = msJid;
  }
  
  public MXitBlockSubscriptionRequest(int version, String msisdn, String msJid) {
    super(version, 33, msisdn);
    this.msJid = msJid;
  }

  protected void getCr(StringBuilder cr) {
  }

  protected void getMs(StringBuilder ms) {
    ms.append("ms=").append(msJid == null ? "" : msJid);
  }

  public void setMsJid(String msJid) {
    this.msJid = msJid;
  }

  public String getMsJid() {
    return msJid;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("MXitBlockSubscriptionRequest ");
    sb.append("{");
    sb.append(super.toString());
    // Unlike getMs, a null JID is printed here as "null".
    sb.append(" msJid=[").append(msJid).append("]");
    sb.append("}");
    return sb.toString();
  }
}
