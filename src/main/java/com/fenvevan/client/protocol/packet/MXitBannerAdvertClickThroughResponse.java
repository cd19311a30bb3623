/*
 * Response to command 37 with no records; the three-argument constructor fills in version 0 and
 * delegates.
 */
package com.fenvevan.client.protocol.packet;

public class MXitBannerAdvertClickThroughResponse extends MXitResponse {

  public MXitBannerAdvertClickThroughResponse(int seqNo, int err, String msg) {
    this(0, seqNo, err, msg);
  }

  public MXitBannerAdvertClickThroughResponse(int version, int seqNo, int err, String msg) {
    super(version, seqNo, 37, err, msg);
  }
  
  protected void getRecords(StringBuilder rec) {
  }

}
