/*
 * Request for command 37 with empty cr and ms sections. The two constructors differ only in
 * passing a session id and sequence, or a single sequence number, on to MXitRequest.
 */
package com.fenvevan.client.protocol.packet;

/********************************************************************
 * MXit banner advert click-through request class.
 * 
 */
public class MXitBannerAdvertClickThroughRequest extends MXitRequest {
  public MXitBannerAdvertClickThroughRequest(int version, int sessionId, int sequence, String userId) {
    super(version, sessionId, sequence, 37, userId);
  }
  
  public MXitBannerAdvertClickThroughRequest(int version, int seqNo, String userId) {
    super(version, seqNo, 37, userId);
  }

  protected void getMs(StringBuilder ms) {
  }
  
  protected void getCr(StringBuilder cr) {
  }
}
