/*
 * Encodes and decodes the type 24 response, which carries a display time, a refresh time, a click
 * action, a MIME type, a length-prefixed byte block, a click destination and a service name.
 * getChunkBytes and setChunkBytes use one fixed field order, so changing either one means changing
 * the other. Decoding copies exactly the declared size into a separate stream and parses the
 * fields from it, so reading stops at the end of this chunk.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.util.UTF8;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * RequestBannerAdvertisement chunk response.
 */
public class RequestBannerAdvertisementResponse extends Chunk {
	/**
	 * setBytes keeps this equal to length. getChunkBytes writes length and the bytes separately,
	 * and the decoder relies on length to know how many bytes follow.
	 */
	byte[] bytes;

	short clickaction;

	/**
	 * Defaults to the empty string, and its setter maps null to it, so encoding never gets null
	 * here; mimetype has no such default.
	 */
	String clickDestination = "";

	byte displaytime;

	int length;

	String mimetype;

	short refreshtime;

	String serviceName = "";
	
	@Override
	public byte getChunkType() {
		return (byte) 24;
	}

  public byte[] getBytes() {
    return bytes;
  }

	@Override
	public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean isUtf8Expected, int version) {
		int sizePos = putHeader(buffer);
		// Layout after the header: 1 byte display time, 2 bytes refresh time and 2 bytes click
		// action, so 5 fixed bytes come before the MIME type. Then come a 4-byte length, that many
		// bytes and the two strings.
		buffer.put((byte) displaytime);
		buffer.putShort((short) refreshtime);
		buffer.putShort((short) clickaction);
		buffer.put(UTF8.getBytes(mimetype));
		buffer.putInt(length);
		buffer.put(bytes);
		buffer.put(UTF8.getBytes(clickDestination));
		buffer.put(UTF8.getBytes(serviceName));
		patchSize(buffer, sizePos);
		return buffer;
	}

  public short getClickaction() {
    return clickaction;
  }

  public String getClickDestination() {
    return clickDestination;
  }

  public byte getDisplayTime() {
    return displaytime;
  }

  public int getLength() {
    return length;
  }

  public String getMimeType() {
    return mimetype;
  }

  public short getRefreshTime() {
    return refreshtime;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setBytes(byte[] bytes) {
    if (bytes == null) {
      bytes = new byte[0];
    }
    this.bytes = bytes;
    // A null input becomes an empty array, so length is 0 and the encoded block is a zero int with
    // no bytes after it.
    length = bytes.length;
  }

  public void setClickAction(short clickaction) {
    this.clickaction = clickaction;
  }

  public void setClickDestination( String clickDestination ) {
    this.clickDestination = (clickDestination==null)?"":clickDestination;
  }

  public void setDisplayTime(byte displaytime) {
    this.displaytime = displaytime;
  }

  public void setMimeType(String mimetype) {
    this.mimetype = mimetype;
  }

  public void setRefreshTime(short refreshtime) {
    this.refreshtime = refreshtime;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = (serviceName==null)?"":serviceName;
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
			if (sz < 0 || sz > buf.remaining()) {
				throw new BufferUnderflowException();
			}
			byte[] utf8Data = new byte[sz];
			buf.get(utf8Data);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(utf8Data));

			this.displaytime = (byte) dis.readByte();
			this.refreshtime = (short) dis.readShort();
			this.clickaction = (short) dis.readShort();
			this.mimetype = dis.readUTF();
			this.length = dis.readInt();
			// dis.available() is the number of unread bytes left in the slice. A length of 10 with
			// only 6 bytes left, or a negative length, is rejected before the array is allocated.
			if (this.length < 0 || this.length > dis.available()) {
				throw new BufferUnderflowException();
			}
			this.bytes = new byte[this.length];
			dis.read(this.bytes);
			this.clickDestination = dis.readUTF();
			this.serviceName = dis.readUTF();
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

	@Override
	public String toString() {
		StringBuilder tb = new StringBuilder("RequestBannerAdvertisementResponse {");
		tb.append("length=").append(this.length)
			.append(", mimetype=").append(this.mimetype)
			.append(", clickaction=").append((int)this.clickaction)
			.append(", serviceName=").append(this.serviceName)
			.append(", clickDestination=").append(this.clickDestination)
			.append(", displaytime=").append((int)this.displaytime)
			.append(", refreshtime=").append((int)this.refreshtime);
		tb.append("}");
		return tb.toString();
	}
}
