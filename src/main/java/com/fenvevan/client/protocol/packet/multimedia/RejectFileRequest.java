/*
 * Encodes and decodes a chunk of type 7 that carries a long id, a one-byte reason and a string.
 * getChunkBytes writes the header with putHeader, then the fields, then calls patchSize with the
 * position putHeader returned, so the body must be written between those two calls. setChunkBytes
 * reads the same layout back in the same order: the type byte, an int size, the id, the reason,
 * then the string from the bytes that remain within the size.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.util.UTF8;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * RejectFile chunk.
 */
public class RejectFileRequest extends Chunk {

	private String data;
	private long id;
	private byte reason;

	/**
	 * Constructor
	 */
	public RejectFileRequest() {
	}

	/**
	 * Narrows reason to a byte, so only its low eight bits survive; 300 becomes 44.
	 */
	public RejectFileRequest(long id, int reason, String data) {
		this(id,(byte)reason,data);
	}
	/**
	 * @param id
	 * @param reason
	 * @param data
	 */
	public RejectFileRequest( long id, byte reason, String data ) {
		this();
		this.id = id;
		this.reason = reason;
		this.data = data;
	}


	@Override
	public byte getChunkType() {
		return 7;
	}

	@Override
	public ByteBuffer getChunkBytes (ByteBuffer buffer, boolean isUtf8Expected, int version) {
		int sizePos = putHeader(buffer);
		buffer.putLong(this.id)
			.put(this.reason)
			.put(UTF8.getBytes(this.data));
		patchSize(buffer, sizePos);
		return buffer;
	}

	/** Set the chunk byte array.
	 * 
	 * @param buf ByteBuffer
	 * @param version int
	 * @return <code>true</code> if successful
	 */
	@Override
	public boolean setChunkBytes(ByteBuffer buf, int version) {
    byte bType = buf.get();
		if( bType != 7 ) {
			throw new RuntimeException("Not a CHUNK_TYPE_REJECTFILE: ("+bType+")");
		}

		int sz;
		try {
			sz = (int)buf.getInt();

			this.id = (long)buf.getLong();
			this.reason = (byte)buf.get();
			// the remaining payload follows the 8-byte id and 1-byte reason
			if (sz < 9 || sz - 9 > buf.remaining()) {
				throw new BufferUnderflowException();
			}
			// sz counts everything after the size field, so the string takes sz - 9 bytes. For sz
			// = 14 that is 5 bytes, which readUTF parses as a two-byte length of 3 followed by 3
			// bytes of text.
			byte [] utf8Data = new byte[sz-9];
			buf.get(utf8Data);

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(utf8Data));

			this.data = dis.readUTF();
		}
		catch(Exception ioe) {
			// On any decode failure the position is moved to the limit, so the rest of the buffer
			// counts as consumed, and false is returned. A wrong type byte is checked outside the
			// try and still throws.
			log.error(ioe,ioe);
			((Buffer) buf).position(buf.limit());
			return false;
		}

		if( log.isDebugEnabled() ) {
			log.debug("setChunkBytes: size="+sz+", remaining="+buf.remaining());
		}

		return true;
	}

  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public byte getReason() {
    return reason;
  }

  public void setReason(byte reason) {
    this.reason = reason;
  }

	/**
	 * Formatted dump of this element.
	 */
	@Override
	public String toString() {
		StringBuilder tb = new StringBuilder("RejectFileRequest {");
		tb.append("id=").append(this.id)
			.append(", reason=").append(this.reason)
			.append(", data=\'").append(this.data).append("\'");
		tb.append("}");
		return tb.toString();
	}
}
