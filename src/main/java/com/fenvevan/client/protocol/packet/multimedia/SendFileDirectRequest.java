/*
 * Encodes and decodes the type 10 request that carries a declared size, a list of jid strings, a
 * name, a MIME type, a description, a CRC value and the raw data bytes. The constructors and
 * setJids copy the given entries into one final list, and getJids returns that list directly, so
 * changes made through it alter what getChunkBytes writes. getChunkBytes writes the fields between
 * putHeader and patchSize. setChunkBytes reads them back in the same order and reports any failure
 * as a ProtocolDecoderException instead of returning false.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.util.UTF8;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * SendFileDirect chunk.
 */
public class SendFileDirectRequest extends Chunk {
	private byte[] data;
	private String description;
	private int size;
	/**
	 * Created once and never replaced; setJids and the decoder clear it before refilling, while
	 * addJid appends to it.
	 */
	private final List<String> jids = new LinkedList<String>();
	private String name;
	private String mimeType;
	private int crc;
	private byte[] supData;

	/**
	 * Constructor
	 */
	public SendFileDirectRequest() {
	}

	/**
	 * @param size
	 * @param jids
	 * @param name
	 * @param mimetype
	 * @param description
	 * @param crc
	 * @param data
	 */

	public SendFileDirectRequest(int size, List<String> jids, String name, String mimetype, String description, int crc,
			byte[] data) {
		this.size = size;
		setJids(jids);
		this.name = name;
		this.mimeType = mimetype;
		this.description = description;
		this.crc = crc;
		this.data = data;
	}

	public SendFileDirectRequest(int size, String[] jids, String name, String mimetype, String description, int crc,
			byte[] data) {
		this.size = size;
		setJids(jids);
		this.name = name;
		this.mimeType = mimetype;
		this.description = description;
		this.crc = crc;
		this.data = data;
	}

	@Override
	public byte getChunkType() {
		return 10;
	}

	@Override
	public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean isUtf8Expected, int version) {
		int sizePos = putHeader(buffer);

		// The decoder uses this value as the count of data bytes at the end, so it must equal
		// data.length for the chunk to read back. A size of 4 with 6 data bytes would leave 2
		// bytes unread.
		buffer.putInt(this.size);

		if (jids != null) {
			// The count is written as a short before the strings, and the decoder reads exactly
			// that many strings before the name.
			buffer.putShort((short) jids.size());

			for (int i = 0; i < jids.size(); i++) {
				buffer.put(UTF8.getBytes(jids.get(i)));
			}
		} else {
			buffer.putShort((short) 0);
		}

		buffer.put(UTF8.getBytes(this.name));
		buffer.put(UTF8.getBytes(this.mimeType));
		buffer.put(UTF8.getBytes(this.description));
		buffer.putInt(this.crc);
		buffer.put(this.data);
		patchSize(buffer, sizePos);
		return buffer;
	}

	/**
	 * Set the chunk byte array.
	 * 
	 * @param buf
	 *            ByteBuffer
	 * @param version
	 *            int
	 * @return <code>true</code> if successful
	 * @throws ProtocolDecoderException
	 */
	@Override
	public boolean setChunkBytes(ByteBuffer buf, int version) throws ProtocolDecoderException {
		byte bType = buf.get();
		if (bType != 10) {
			throw new RuntimeException("Not a CHUNK_TYPE_SENDFILEDIRECT: (" + bType + ")");
		}

		int sz;
		try {
			sz = (int) buf.getInt();
			this.size = (int) buf.getInt();

			short numjids = (short) buf.getShort();

			// Everything left in the buffer is copied into the stream, not just the declared size,
			// so after this line the buffer position sits at its limit.
			byte[] utf8Data = new byte[buf.remaining()];
			buf.get(utf8Data);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(utf8Data));

			this.jids.clear();

			for (int i = 0; i < numjids; i++) {
				this.jids.add(dis.readUTF());
			}

			this.name = dis.readUTF();
			this.mimeType = dis.readUTF();
			this.description = dis.readUTF();
			this.crc = dis.readInt();
			// dis.available() is what remains after the CRC. A size larger than that, or a
			// negative size, fails here and becomes a ProtocolDecoderException.
			if (this.size < 0 || this.size > dis.available()) {
				throw new BufferUnderflowException();
			}
			this.data = new byte[this.size];
			dis.read(this.data);
		}
		catch (Exception ioe) {
			// Wraps every parse failure, including underflow and malformed strings, and keeps only
			// the original message text.
			throw new ProtocolDecoderException("SendFileDirectRequest.setChunkBytes: cannot parse request :: " + ioe.getMessage());
		}

		if (log.isDebugEnabled()) {
			log.debug("setChunkBytes: size=" + sz + ", remaining=" + buf.remaining());
		}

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getJids() {
		return (jids == null ? Collections.<String> emptyList() : jids);
	}

	/**
	 * Replaces the contents rather than the list itself, so callers already holding the list from
	 * getJids see the new entries.
	 */
	public void setJids(List<String> jids) {
		this.jids.clear();
		this.jids.addAll(jids);
	}

	public void setJids(String[] jids) {
		this.jids.clear();
		for (String jid : jids) {
			this.jids.add(jid);
		}
	}

	public void addJid(String jid) {
		this.jids.add(jid);
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public byte[] getSupData() {
		return supData;
	}

	public void setSupData(byte[] supData) {
		this.supData = supData;
	}

	/**
	 * Formatted dump of SendFileDirectRequest
	 */
	@Override
	public String toString() {
		StringBuilder tb = new StringBuilder("SendFileDirectRequest {");
		tb.append("size=").append(this.size)
			.append(", name='").append(this.name)
			.append("', mimeType='").append(this.mimeType)
			.append(", desc='").append(this.description)
			.append("', crc=").append(this.crc).append(", jids={");
		if (jids != null) {
			int cnt = 0;
			for (String jid : jids) {
				if (cnt++ > 0) tb.append(", ");
				tb.append(jid);
			}
		}
		tb.append("}, DataLen=");
		if (data == null) {
			tb.append("null");
		}
		else {
			tb.append(data.length);
		}
		tb.append("}");
		return tb.toString();
	}
}
