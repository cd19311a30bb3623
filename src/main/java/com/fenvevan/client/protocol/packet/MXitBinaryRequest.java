/*
 * Base for binary requests. Its cr section is empty, its ms section is only the "ms=" prefix, and
 * isBinary returns true where ClientPacket returns false.
 */
package com.fenvevan.client.protocol.packet;

/**
 * Binary request class.
 *
 */
public abstract class MXitBinaryRequest extends MXitRequest {
  public MXitBinaryRequest(int version, int cmd, String userId) {
    super(version, cmd, userId);
  }
  public MXitBinaryRequest(int version, int seqNo, int cmd, String userId) {
    super(version, seqNo, cmd, userId);
  }
  
  protected void getCr(StringBuilder cr) {
  }

  protected void getMs(StringBuilder ms) {
    ms.append("ms=");
  }

  protected boolean isBinary() {
    return true;
  }
}
