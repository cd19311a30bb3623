package com.fenvevan.client.protocol.packet.multimedia;

import java.nio.ByteBuffer;

/**
 * RejectFile chunk response.
 */
public class RejectFileResponse extends Chunk {

	/**
	 * Constructor
	 */
	public RejectFileResponse() {
	}

	@Override
	public byte getChunkType() {
		return 7;
	}

	@Override
	public ByteBuffer getChunkBytes (ByteBuffer buffer, boolean isUtf8Expected, int version) {
	  // Only the header is written, with no payload.
	  putHeader(buffer);
		return buffer;
	}

	/** Set the chunk byte array.
	 * 
	 * @param buf ByteBuffer
	 * @param version int
	 * @return <code>true</code> if successful
	 */
	@Override
  protected boolean setChunkBytes(ByteBuffer buf, int version) {
    // Only the type byte is consumed, and any size field or payload after it stays in buf.
    byte bType = buf.get();

    if (bType != 7) {
      throw new RuntimeException(
          "Not a CHUNK_TYPE_REJECTFILE: (" + bType + ")");
    }
    return true;
	}
}
