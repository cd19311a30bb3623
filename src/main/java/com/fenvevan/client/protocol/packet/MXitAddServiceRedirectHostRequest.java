package com.fenvevan.client.protocol.packet;

/********************************************************************
 * MXit request class to add a redirect.
 * 
 */
public class MXitAddServiceRedirectHostRequest extends MXitRequest {
  private String redirectMessage;
  private int type;
  private String group;
  private String nickname;

  public MXitAddServiceRedirectHostRequest(int version, String msisdn, String redirect, int type, String group,
         String nickname) {
    super(version, 14, msisdn);
    this.redirectMessage = redirect;
    this.type = type;
    this.group = group;
    this.nickname = nickname;
  }

  protected void getCr(StringBuilder cr) {
  }

  protected void getMs(StringBuilder ms) {
    ms.append("ms=");
    ms.append(redirectMessage).append('\u0001');
    ms.append(type).append('\u0001');
    ms.append(group).append('\u0001');
    ms.append(nickname).append('\u0001');
  }

  public String getRedirectMessage() {
    return redirectMessage;
  }

  public int getType() {
    return type;
  }

  public String getGroup() {
    return group;
  }

  public String getNickname() {
    return nickname;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("MXitAddServiceRedirectHost ");
    sb.append("{");
    sb.append(super.toString());
    sb.append(" redirectMessage=[").append(redirectMessage).append("]");
    sb.append(" type=[").append(type).append("]");
    sb.append(" group=[").append(group).append("]");
    sb.append(" nickname=[").append(nickname).append("]");
    sb.append("}");
    return sb.toString();
  }

}
