package com.fenvevan.client.protocol.packet.multimedia;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Skin 
 */
public class Skin extends Chunk {
	
	private int crc;
	private byte[] data;
	
	public Skin() {
	}
	
	public Skin(int crc, byte[] data) {
		this();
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
		return 12;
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

		int sizePos = putHeader(buffer); // 1 + 4
	
		buffer.putInt(this.crc);
		// data must be non-null here; its whole length is written after the crc.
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
		if (chunkType != 12) {
			throw new RuntimeException("Not a CHUNK_TYPE_SKIN: (" + chunkType + ")");
		}

		int size;

		try {

			size = buf.getInt();
		
			this.crc = buf.getInt();

			// The header length counts the four-byte crc plus the data, e.g. size 104 gives 100
			// data bytes; a size below 4 makes the allocation throw and takes the false path.
			int dataLen = size - 4;
			if (dataLen > buf.remaining()) {
				throw new BufferUnderflowException();
			}
			data = new byte[dataLen];
			
			if (log.isDebugEnabled()) log.debug("setChunkBytes: size=" + size + ", remaining=" + buf.remaining());

			buf.get(this.data);

		} catch (Exception ex) {
			// On any failure the error is logged and the position moved to the limit, so nothing
			// further is read from this buffer, and false is returned.
			log.error(ex,ex);
			((Buffer) buf).position(buf.limit());
			return false;
		}

		if (log.isDebugEnabled()) log.debug("setChunkBytes: size=" + size + ", remaining=" + buf.remaining());

		return true;

	}
	
	public int getCrc() {
		return crc;
	}
	
	public void setCrc(int crc) {
		this.crc = crc;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	@Override
	public String toString() {
		StringBuilder tb = new StringBuilder("Skin {");
		tb.append("crc=").append(this.crc);
		tb.append(", length=").append(this.data == null ? 0 : this.data.length);
		tb.append("}");
		
		return tb.toString();
	}
	
}
