/*
 * Encodes and decodes a splash image chunk of type 2. Its body is an anchor byte, a display-time
 * byte, a four-byte background color and then raw image bytes up to the end of the chunk.
 * getChunkBytes writes the header through putHeader, appends the body and calls patchSize with the
 * position putHeader returned. setChunkBytes reads the same layout back and works out the image
 * length from the header's size. A failure while reading the body is logged and returned as false
 * rather than thrown.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * SplashImage
 */
public class SplashImage extends Chunk {

  /**
   * Possible anchor byte values; neither encoding nor decoding checks the anchor against them.
   */
  public static final byte ANCHOR_TOPLEFT = 0;
  public static final byte ANCHOR_MIDDLE = 1;

  private byte anchor;
  private byte timeToShow;

  private int bgColor;

  private byte[] data;

  protected SplashImage() {
  }

  /**
   * 
   * @param anchor
   * @param timeToShow
   * @param bgColor
   * @param data
   */
  public SplashImage(int anchor, int timeToShow, int bgColor, byte[] data) {
	  // The narrowing casts keep only the low eight bits, so an anchor or time of 300 becomes 44.
	  this((byte) anchor, (byte) timeToShow, bgColor, data);
  }
  
  public SplashImage(byte anchor, byte timeToShow, int bgColor, byte[] data) {
    this();
    this.anchor = anchor;
    this.timeToShow = timeToShow;
    this.bgColor = bgColor;
    this.data = data;
  }

  /**
   * Get the chunk type for this chunk
   * 
   * @return the chunk type for this chunk
   */
  @Override
  public byte getChunkType() {
    return 2;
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

    int sizePos = putHeader(buffer);

    buffer.put(anchor); // 1
    buffer.put(timeToShow); // 1
    buffer.putInt(bgColor); // 4

    buffer.put(data);

    patchSize(buffer, sizePos);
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
    if (chunkType != 2) {
        throw new RuntimeException("Not a CHUNK_TYPE_SPLASHIMAGE: (" + chunkType + ")");
    }

    int size;

    try {

      size = buf.getInt();

      this.anchor = buf.get();
      this.timeToShow = buf.get();
      this.bgColor = buf.getInt();

      if (log.isDebugEnabled()) log.debug("setChunkBytes: size=" + size + ", remaining=" + buf.remaining());

      // The image length is the chunk size minus the six fixed body bytes, so a size of 106 leaves
      // 100 image bytes. A size under 6 gives a negative length, and the array allocation then
      // throws into the same catch.
      int dataLen = size - (1 + 1 + 4);
      if (dataLen > buf.remaining()) {
        throw new BufferUnderflowException();
      }
      this.data = new byte[dataLen];
      buf.get(this.data);

    } catch (Exception ex) {
      // On any failure the position is moved to the limit, so later reads from this buffer find
      // nothing left of this chunk.
      log.error(ex,ex);
      ((Buffer) buf).position(buf.limit());
      return false;
    }

    if (log.isDebugEnabled()) log.debug("setChunkBytes: size=" + size + ", remaining=" + buf.remaining());

    return true;

  }

  /**
   * The byte is widened with its sign, so an anchor byte of 200 reads back as -56.
   */
  public int getAnchor() {
    return anchor;
  }

  public void setAnchor(byte anchor) {
    this.anchor = anchor;
  }

  public int getBgColor() {
    return bgColor;
  }

  public void setBgColor(int bgColor) {
    this.bgColor = bgColor;
  }

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public byte getTimeToShow() {
    return timeToShow;
  }

  public void setTimeToShow(byte timeToShow) {
    this.timeToShow = timeToShow;
  }

  @Override
  public String toString() {
    StringBuilder tb = new StringBuilder("SplashImage {");
    tb.append("anchor=").append(this.anchor);
    tb.append(", timeToShow=").append(this.timeToShow);
    tb.append(", bgColor=").append(this.bgColor);
    tb.append(", dataLen=").append(this.data == null ? 0 : this.data.length);

    tb.append("}");

    return tb.toString();

  }

}
