/*
 * Holds one file offer and moves it between its fields and a ByteBuffer. getChunkBytes writes the
 * type header and then the body in the order the class comment gives, and setChunkBytes reads that
 * same order back after checking the type byte. The getters expose the decoded fields, and only
 * the mime type can be changed afterwards.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.util.UTF8;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * OfferFile chunk (server to client): a contact offers a file. Body after the header: id
 * (int64), sender jid, size (int32), name, mime type, description (strings as UTF8.getBytes),
 * timestamp (int64), flags (int64).
 */
public class OfferFileResponse extends Chunk {
	private long id;
	private String jid;
	private int size;
	private String name;
	private String mimeType;
	private String description;
	private long timestamp;
	private long flags;

	public OfferFileResponse() {
	}

	public OfferFileResponse(long id, String jid, int size, String name, String mimeType, String description, long timestamp,
			long flags) {
		this.id = id;
		this.jid = jid;
		this.size = size;
		this.name = name;
		this.mimeType = mimeType;
		this.description = description;
		this.timestamp = timestamp;
		this.flags = flags;
	}

	@Override
	public byte getChunkType() {
		return CHUNK_TYPE_OFFERFILE;
	}

	@Override
	public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean isUtf8Expected, int version) {
		// The body's length depends on the encoded strings, so the position putHeader returns is
		// handed to patchSize only after everything is written. The isUtf8Expected and version
		// arguments are not used here.
		int sizePos = putHeader(buffer);
		buffer.putLong(id).put(UTF8.getBytes(jid)).putInt(size).put(UTF8.getBytes(name)).put(UTF8.getBytes(mimeType))
				.put(UTF8.getBytes(description)).putLong(timestamp).putLong(flags);
		patchSize(buffer, sizePos);
		return buffer;
	}

	@Override
	protected boolean setChunkBytes(ByteBuffer buf, int version) {
		// A wrong type byte throws a RuntimeException instead of returning false, so only a body
		// that fails partway takes the false path below.
		byte bType = buf.get();
		if (bType != CHUNK_TYPE_OFFERFILE) {
			throw new RuntimeException("Not a CHUNK_TYPE_OFFERFILE: (" + bType + ")");
		}
		try {
			// The stored length is read only to get past it; the fields are then parsed one by
			// one.
			buf.getInt(); // size
			id = buf.getLong();
			jid = UTF8.getString(buf);
			size = buf.getInt();
			name = UTF8.getString(buf);
			mimeType = UTF8.getString(buf);
			description = UTF8.getString(buf);
			timestamp = buf.getLong();
			flags = buf.getLong();
		} catch (Exception e) {
			// Any read failure, such as a BufferUnderflowException from a short body, is logged.
			// The position is then moved to the limit, so the rest of the buffer counts as
			// consumed, and the fields read before the failure keep their new values.
			log.error(e, e);
			((Buffer) buf).position(buf.limit());
			return false;
		}
		return true;
	}

	public long getId() {
		return id;
	}

	public String getJid() {
		return jid;
	}

	public int getSize() {
		return size;
	}

	public String getName() {
		return name;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getDescription() {
		return description;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getFlags() {
		return flags;
	}

	@Override
	public String toString() {
		return "OfferFileResponse {id=" + id + ", jid='" + jid + "', size=" + size + ", name='" + name + "', mimeType='" + mimeType
				+ "', desc='" + description + "', timestamp=" + timestamp + ", flags=" + flags + "}";
	}
}
