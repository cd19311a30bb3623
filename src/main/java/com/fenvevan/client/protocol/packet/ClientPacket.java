/*
 * Base for client packets: it holds a version, a command code and a settable size, and declares
 * socket and HTTP renderings for subclasses to supply. The static helpers read the "ln=" length
 * header at a given offset of a ByteBuffer. They check the prefix byte by byte, find the
 * terminating zero byte, and parse the decimal digits in between. isBinary comes in two forms: one
 * an instance hook that subclasses override, the other a check on a command code.
 */
package com.fenvevan.client.protocol.packet;

import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.nio.exception.ProtocolCodecException;
import com.fenvevan.client.protocol.util.ParseInt;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class ClientPacket {
  protected final int version;
  protected int cmd;
  /**
   * Never set by the constructor; it stays 0 until setSize is called.
   */
  private int size;
  private static final byte[] LEN_BYTES = "ln=".getBytes();
  
  public final static int MAX_PACKET_SIZE = 1000000;
  
  private static final String LEN_TOKEN = "ln=";

  public ClientPacket(int version, int cmd) {
    this.version = version;
    this.cmd = cmd;
  }
  
  public void setSessionCharSet(IoSession session) {    
  }
  
  public int getCmd() {
    return cmd;
  }
  
  public int getVersion() {
    return version;
  }
  
  public int getSize() {
    return size;
  }
  
  public void setSize(int size) {
    this.size = size;
  }
  
  /**
   * @return end of length or -1
   */
  public static int getLengthEndPosition(ByteBuffer buffer, int startPos) throws ProtocolCodecException {
    // Uses absolute get, so the buffer's position does not change. Example: for "ln=42\0" at
    // offset 0 the scan stops at index 5.
    int endPos = startPos;
    while(endPos < buffer.limit() && buffer.get(endPos) != 0) {
      endPos++;
    }
    // A header with no zero byte before the limit gives -1, meaning the length is not complete
    // yet.
    if(endPos == buffer.limit()) {
      endPos = -1;
    }
    return endPos;
  }
  
  /**
   * @return the parsed length
   */
  public static int getPacketLength(ByteBuffer buffer, int startPos) throws ProtocolCodecException {
    //validate header
    ((Buffer) buffer).position(startPos);
    // Relative get moves the position forward, so a buffer holding fewer than three bytes past
    // startPos throws BufferUnderflowException.
    for(int i=0; i < LEN_BYTES.length; i++) {
      if(buffer.get() != LEN_BYTES[i]) {
        throw new ProtocolCodecException(LEN_TOKEN + " not found.");
      }
    }
    // The position is reset afterwards, so reading the header consumes nothing. For "ln=42\0" the
    // digits run from index 3 to 5, which gives 42.
    int endPos = getLengthEndPosition(buffer, startPos);
    ((Buffer) buffer).position(startPos);
    //parse length
    return ParseInt.parseInt(buffer, startPos + LEN_TOKEN.length(), endPos, 10);
  }
  
  protected boolean isBinary() {
    return false;
  }
  
  public abstract ByteBuffer getSocketPacket(ByteBuffer buf, boolean connected);
  public abstract String getHttpPacket(ByteBuffer buf);
  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Version=").append("[").append(version).append("]");
    sb.append(" CMD=").append("[").append(cmd).append("]");
    
    return sb.toString();
  }

  /**
   * Only these three command codes count as binary, separate from the instance hook isBinary().
   */
  public static boolean isBinary(int cmd) {
    return cmd == 0x1B || cmd == 0x3F || cmd == 0x3E; 
  }
}
