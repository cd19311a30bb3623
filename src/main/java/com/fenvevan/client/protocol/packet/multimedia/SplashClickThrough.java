package com.fenvevan.client.protocol.packet.multimedia;

import java.nio.ByteBuffer;

/**
 * A chunk with no body: only the header is written and read.
 */
public class SplashClickThrough extends Chunk {

  public SplashClickThrough() {
  }

  /**
   * Get the chunk type for this chunk
   * 
   * @return the chunk type for this chunk
   */
  @Override
  public byte getChunkType() {
    return 3;
  }

  /**
   * Write the byte representation of this chunk into the buffer.
   * 
   * @param buffer
   *          <tt>ByteBuffer</tt>
   * @return the buffer holding this <tt>Chunk</tt>
   */
  @Override
  public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean isUtf8Expected, int version) {

    putHeader(buffer);

    return buffer;

  }

  /**
   * Set this chunks attributes from the byte array.
   * 
   * @param buf
   *          {@link ByteBuffer}
   * @return <code>true</code> if set data; <code>false</code> otherwise
   */
  @Override
  public boolean setChunkBytes(ByteBuffer buf, int version) {

    byte chunkType = buf.get();
    if (chunkType != 3) {
      throw new RuntimeException("Not a CHUNK_TYPE_SPLASHCLICKTHROUGH: (" + chunkType + ")");
    }

    try {

      // Only the type byte and the four-byte length are consumed; the length value is not used.
      int size = buf.getInt();

    } catch (Exception ex) {
      // Read failures are logged and reported as false, with the buffer position left where the
      // read stopped.
      log.error(ex, ex);
      return false;
    }

    return true;

  }

  /**
   * Returns a {@link java.lang.String String} representation of this object.
   * 
   * @return a <code>String</code> representation of this object.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SplashClickThrough {");
    sb.append("}");
    return sb.toString();
  }

}
