package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.util.HexFormatter;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * SetAvatarRequest is used to set the user's avatar (or display picture).
 */
public class SetAvatarRequest extends Chunk {

	private long id;

	/**
	 * Length of the avatar data
	 */
	private int size;

	/**
	 * checksum of the avatar data
	 */
	private int crc;

	/**
	 * avatar data
	 */
	private byte[] data;

	public SetAvatarRequest() {
	}

	/**
	 * @param id {@link #id}
	 * @param size {@link #size}
	 * @param crc {@link #crc}
	 * @param data {@link #data}
	 */
	public SetAvatarRequest(long id, int size, int crc, byte[] data) {
		this();
		this.id = id;
		this.size = size;
		this.crc = crc;
		this.data = data;
	}

	/**
	 * Get the chunk type for this chunk
	 * 
	 * @return the chunk type for this chunk
	 */
	@Override
	public byte getChunkType() {
		return 13;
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

		// The position returned here goes to patchSize once the body is written, so the header
		// length can cover the variable-length avatar data.
		int sizePos = putHeader(buffer);

		buffer.putLong(id); // 8
		buffer.putInt(size); // 4
		buffer.putInt(crc); // 4

		// The size field above is written as given, apart from data; null or empty data adds no
		// bytes after the 16-byte fixed part (8 + 4 + 4).
		if (data != null && data.length > 0) {
			buffer.put(data);
		}
		
    patchSize(buffer, sizePos);
		return buffer;

	}

  /**
   * Set this chunks attributes from the byte array.
   * 
   * @param buf
   *          {@link ByteBuffer}
   * @return <code>true</code> if set data
   * @throws ProtocolDecoderException 
   */
  @Override
  public boolean setChunkBytes(ByteBuffer buf, int version) throws ProtocolDecoderException {

    // The type check sits outside the try, so a mismatch surfaces as RuntimeException, not
    // ProtocolDecoderException.
    byte chunkType = buf.get();
    if (chunkType != getChunkType()) {
      throw new RuntimeException("Not a SetAvatarRequest: (" + chunkType + ")");
    }

    // This local holds the chunk length from the header and is only logged; this.size is the
    // avatar data length read from the body.
    int size;
    try {

      size = buf.getInt();
      id = buf.getLong();
      this.size = buf.getInt();
      crc = buf.getInt();
      // Checked before allocating, so a declared length larger than what remains fails here; the
      // catch below turns this and any other read error into ProtocolDecoderException.
      if (this.size > buf.remaining()) {
        throw new BufferUnderflowException();
      }
      this.data = new byte[this.size];
      buf.get(this.data);

    } catch (Exception ex) {
      throw new ProtocolDecoderException("SetAvatarRequest.setChunkBytes: cannot parse request");
    }

    if (log.isDebugEnabled()) {
      log.debug("SetAvatarRequest: size=" + size + ", remaining=" + buf.remaining());
    }

    return true;

  }

  /**
   * @return id {@link #id}
   */
  public final long getId() {
    return id;
  }

  /**
   * @param id
   *          {@link #id}
   */
  public final void setId(long id) {
    this.id = id;
  }

  /**
   * @return size {@link #size}
   */
  public final int getSize() {
    return size;
  }

  /**
   * @param size
   *          {@link #size}
   */
  public final void setSize(int size) {
    this.size = size;
  }

  /**
   * @return crc {@link #crc}
   */
  public final int getCrc() {
    return crc;
  }

  /**
   * @param crc
   *          {@link #crc}
   */
  public final void setCrc(int crc) {
    this.crc = crc;
  }

  /**
   * @return data {@link #data}
   */
  public final byte[] getData() {
    return data;
  }

  /**
   * @param data
   *          {@link #data}
   */
  public final void setData(byte[] data) {
    this.data = data;
  }

  /**
   * Returns a {@link java.lang.String String} representation of this object.
   * 
   * @return a <code>String</code> representation of this object.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SetAvatarRequest {");
    sb.append("id=[").append(id);
    sb.append("] size=[").append(size);
    sb.append("] crc=[").append(crc);
    sb.append("] data=[").append(data != null ? HexFormatter.formatHex(data) : data);
    sb.append("]}");
    return sb.toString();
  }

}
