/*
 * Encodes and decodes a chunk of type 24 whose only payload is the auid string. The string is
 * written between putHeader and patchSize and read back from a slice of exactly the declared size.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.util.UTF8;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * RequestBannerAdvertisement chunk.
 */
public class RequestBannerAdvertisementRequest extends Chunk {
	String auid;

	@Override
	public byte getChunkType() {
		return (byte) 24;
	}

  public String getAuid() {
    return auid;
  }

	@Override
	public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean isUtf8Expected, int version) {
		int sizePos = putHeader(buffer);
		buffer.put(UTF8.getBytes(auid));
		patchSize(buffer, sizePos);
		return buffer;
	}
  
  public void setAuid(String auid) {
    this.auid = auid;
  }

	@Override
	public boolean setChunkBytes(ByteBuffer buf, int version) {
		byte bType = buf.get();
		if (bType != 24) {
			throw new RuntimeException("Not a CHUNK_TYPE_REQUEST_BANNER_ADVERTISEMENT: (" + bType + ")");
		}

		int sz;
		try {
			sz = (int) buf.getInt();
			// A negative size, or one larger than what is left in the buffer, is rejected before
			// the array is allocated. The catch path then logs, moves the position to the limit
			// and returns false.
			if (sz < 0 || sz > buf.remaining()) {
				throw new BufferUnderflowException();
			}
			byte[] utf8Data = new byte[sz];
			buf.get(utf8Data);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(utf8Data));
			this.auid = dis.readUTF();
		} catch (Exception ioe) {
			log.error(ioe, ioe);
			((Buffer) buf).position(buf.limit());
			return false;
		}

		if (log.isDebugEnabled()) {
			log.debug("setChunkBytes: size=" + sz + ", remaining=" + buf.remaining());
		}

		return true;
	}
}
