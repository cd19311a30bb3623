/*
 * Binary body of a generic item, which encode writes as a 4-byte length, a 4-byte subsystem, a
 * 2-byte packet type and then the data bytes. GenericItem reads and writes the package-private
 * fields directly.
 */
package com.fenvevan.client.protocol.packet;

import com.fenvevan.client.protocol.util.HexFormatter;

import java.nio.ByteBuffer;

public class GenericPayload {
  public static final int HEADER_SIZE = 6;
  
  int subSystem;
  short dataPacketType;
  byte[] data;
  
  /**
   * Counts the 6 header bytes plus the data but not the length field itself.
   */
  private int getLength() {
    return getDataLength() + HEADER_SIZE;
  }
  
  /**
   * Adds the 4-byte length field. Example: 10 data bytes give a length of 16 and a payload size of
   * 20; null data gives 6 and 10.
   */
  protected int getPayloadSize() {
    return getLength() + 4;
  }
  
  protected int getDataLength() {
    return data == null ? 0 : data.length;
  }
  
  protected void encode(ByteBuffer buf) {
    buf.putInt(getLength());
    buf.putInt(subSystem);
    buf.putShort(dataPacketType);
    if(data != null) {
      buf.put(data);
    }
  }  
  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    sb.append("length=[").append(getLength()).append("]");
    sb.append(" subSystem=[").append(subSystem).append("]");
    sb.append(" dataPacketType=[").append(dataPacketType).append("]");    
    sb.append(" data=[").append(HexFormatter.formatHex(data)).append("]");
    sb.append("}");
    
    return sb.toString();
  }
}
