/*
 * Encodes and decodes the type 16 chunk, which carries a long unique id, a total length, an
 * offset, a length and a block of bytes, in that order after the header. getChunkBytes writes them
 * between putHeader and patchSize. setChunkBytes reads them back and throws
 * ProtocolDecoderException on any failure. Only getters are provided, so the values come from the
 * constructor or from decoding.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SendFragmentRequest extends Chunk {

	private byte[] data;
	private int length = 0;
	private int offset = 0;
	private int totalLength = 0;
	private long uniqueId = 0;
	
	/**
	 * Default Constructor
	 */
	public SendFragmentRequest() {
		
	}

	public SendFragmentRequest(long uniqueId, int totalLength, int offset, int length, byte[] data) {
		this();
		this.uniqueId = uniqueId;
		this.totalLength = totalLength;
		this.offset = offset;
		// The decoder reads exactly this many data bytes, so it must match data.length. A length
		// of 100 with a 120-byte array would leave 20 bytes unread after the chunk.
		this.length = length;
		this.data = data;
	}

	@Override
	public byte getChunkType() {
		return 16;
	}

	@Override
	public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean isUtf8Expected, int version) {
		int sizePos = putHeader(buffer);

		buffer.putLong(uniqueId).putInt(totalLength).putInt(offset).putInt(length).put(data);
		
		patchSize(buffer, sizePos);
		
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
		// Compares against getChunkType, so the expected type is kept in one place.
		if (bType != this.getChunkType()) {
			throw new RuntimeException("Not a SendFragmentRequest: (" + bType + ")");
		}

		int sz = 0;
		try {
			sz = (int) buf.getInt();

			uniqueId = (long) buf.getLong();
			totalLength = (int) buf.getInt();
			offset = (int) buf.getInt();
			length = (int) buf.getInt();
			// The 20 fixed bytes after the size have already been consumed, so length is checked
			// against what remains; a negative or oversized length fails here.
			if (length < 0 || length > buf.remaining()) {
				throw new BufferUnderflowException();
			}
			data = new byte[length];
			buf.get(data);

		} catch (Exception e) {
			// Every failure, including underflow, ends up here with a fixed message that carries
			// no detail of the cause.
			throw new ProtocolDecoderException("SendFragmentRequest: cannot parse request");
		}

		if (log.isDebugEnabled()) {
			log.debug("SendFragmentRequest: size=" + sz + ", remaining=" + buf.remaining());
		}

		return true;
	}

  public long getUniqueId() {
	  return this.uniqueId;
  }

  public int getTotalLength() {
	  return this.totalLength;
  }

  public int getOffset() {
	  return this.offset;
  }

  public int getLength() {
	  return this.length;
  }

  public byte[] getData() {
	  return this.data;
  }
	
	/**
	 * Formatted dump of this element.
	 */
	@Override
	public String toString() {
		// The data bytes are left out of the dump; only the declared length is shown.
		StringBuilder sb = new StringBuilder("SendFragmentRequest {" + super.toString() + " uniqueId=[" + uniqueId + "] totalLength=[" + totalLength + "] offset=[" + offset + "] length=[" + length);
		sb.append("]}");
		
		return sb.toString();
	}
}
