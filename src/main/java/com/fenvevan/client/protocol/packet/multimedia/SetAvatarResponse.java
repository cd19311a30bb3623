package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;

import java.nio.ByteBuffer;

/**
 * SetAvatarResponse is the response to a SetAvatarRequest
 */
public class SetAvatarResponse extends Chunk {

	private int status;

	public SetAvatarResponse() {
	}

	/**
	 * @param status {@link #status}
	 */
	public SetAvatarResponse(int status) {
		this();
		this.status = status;
	}

	/**
	 * Get the chunk type for this chunk
	 * 
	 * @return the chunk type for this chunk
	 */
	@Override
	public byte getChunkType() {
		// Same type code as SetAvatarRequest, so the type byte alone does not tell the two apart.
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
		
    int sizePos = putHeader(buffer);

		// The body is the four-byte status alone.
		buffer.putInt(status);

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
  protected boolean setChunkBytes(ByteBuffer buf, int version) throws ProtocolDecoderException {

    // The type check sits outside the try, so a mismatch throws RuntimeException rather than
    // ProtocolDecoderException.
    byte chunkType = buf.get();
    if (chunkType != getChunkType()) {
      throw new RuntimeException("Not a SetAvatarResponse: (" + chunkType + ")");
    }

    try {

      int size = buf.getInt();
      // A zero or negative length means no body: status keeps its prior value, which is 0 on a
      // freshly constructed response.
      if (size > 0) {
        status = buf.getInt();
      }

    } catch (Exception ex) {
      throw new ProtocolDecoderException("SetAvatarResponse.setChunkBytes: cannot parse request");
    }

    return true;

  }

  /**
   * @return status {@link #status}
   */
  public final int getStatus() {
    return status;
  }

  /**
   * @param status
   *          {@link #status}
   */
  public final void setStatus(int status) {
    this.status = status;
  }

  /**
   * Returns a {@link java.lang.String String} representation of this object.
   * 
   * @return a <code>String</code> representation of this object.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SetAvatarResponse {]");
    sb.append(" status=[").append(status);
    sb.append("]}");
    return sb.toString();
  }

}
