package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;

import java.nio.ByteBuffer;

/**
 * SendFragment response: 
 * 
 *        Header
 *   Unique Id (only included if this is not an error packet)
 *   
 *   For an error packet only the header is sent.
 */
public class SendFragmentResponse extends Chunk {

	private boolean errorPacket = false;
	private long uniqueId = 0;

	/**
	 * Default Constructor
	 */
	public SendFragmentResponse() {

	}

	public SendFragmentResponse(boolean errorPacket, long uniqueId) {
		this();
		this.errorPacket = errorPacket;
		this.uniqueId = uniqueId;
	}

	@Override
	public byte getChunkType() {
		return 16;
	}

	@Override
	public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean isUtf8Expected, int version) {
		// patchSize runs only for a non-error packet, so an error packet keeps the size field as
		// putHeader wrote it.
		int sizePos = putHeader(buffer);

		// The unique id is only written when this is not an error packet.
		if (!errorPacket) {
			buffer.putLong(uniqueId);
			patchSize(buffer, sizePos);
		}

		return buffer;
	}
	
	/** Set the chunk byte array.
	 * 
	 * @param buf ByteBuffer
	 * @param version int
	 * @return <code>true</code> if successful
	 * @throws ProtocolDecoderException
	 */
	@Override
  protected boolean setChunkBytes(ByteBuffer buf, int version)
	    throws ProtocolDecoderException {
		byte bType = buf.get();
		if (bType != this.getChunkType()) {
			throw new RuntimeException("Not a SendFragmentResponse: (" + bType + ")");
		}
		int sz = 0;
		try {
			sz = (int) buf.getInt();
			// The id is read only when the size is positive. Otherwise uniqueId keeps its previous
			// value, 0 at first.
			if (sz > 0) {
				uniqueId = (long) buf.getLong();				
			}
		} catch (Exception e) {
			// Parsing never sets errorPacket, so it stays false on a parsed response.
			throw new ProtocolDecoderException("SendFragmentResponse: cannot parse request");
		}

		if (log.isDebugEnabled()) {
			log.debug("SendFragmentResponse: size=" + sz + ", remaining=" + buf.remaining());
		}

		return true;
	}

	public long getUniqueId() {
		return this.uniqueId;
	}

	/**
	 * Formatted dump of this element.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SendFragmentResponse {" + super.toString() + " uniqueId=[" + uniqueId);
		sb.append("]}");
		
		return sb.toString();
	}
}
