package com.fenvevan.client.protocol.packet;

/********************************************************************
 * MXit allow subscription request class.
 * 
 */
public class MXitAllowSubRequest extends MXitRequest {
  private String msMsisdn = null;
  private String msGroup = null;
  private String msNickName = null;

  public MXitAllowSubRequest(int version, String msisdn, int sequence, int sessionId, 
      String msMsisdn, String msGroup, String msNickName) {
    super(version, sessionId, sequence, 52, msisdn);
    this.msMsisdn = msMsisdn;
    this.msGroup = msGroup;
    this.msNickName = msNickName;
  }
  
  public MXitAllowSubRequest(int version, String msisdn, 
      String msMsisdn, String msGroup, String msNickName) {
    super(version, 52, msisdn);
    this.msMsisdn = msMsisdn;
    this.msGroup = msGroup;
    this.msNickName = msNickName;
  }

  protected void getCr(StringBuilder cr) {}

  protected void getMs(StringBuilder ms) {    
    ms.append("ms=").
      append(msMsisdn == null ? "" : msMsisdn).append('\u0001').
      append(msGroup == null ? "" : msGroup).append('\u0001').
      append(msNickName == null ? "" : msNickName);
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("MXitAllowSubRequest ");
    sb.append("{");
    sb.append(super.toString());
    sb.append(" msMsisdn=[").append(msMsisdn).append("]");
    sb.append(" msGroup=[").append(msGroup).append("]");
    sb.append(" msNickName=[").append(msNickName).append("]");
    sb.append("}");
    return sb.toString();
  }
  
  public String getMsMsisdn() {
    return msMsisdn;
  }

  public void setMsMsisdn(String msMsisdn) {
    this.msMsisdn = msMsisdn;
  }

  public String getMsGroup() {
    return msGroup;
  }

  public void setMsGroup(String msGroup) {
    this.msGroup = msGroup;
  }

  public String getMsNickName() {
    return msNickName;
  }

  public void setMsNickName(String msNickName) {
    this.msNickName = msNickName;
  }
}
