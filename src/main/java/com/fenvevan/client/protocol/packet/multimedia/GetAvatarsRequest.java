/*
 * Encodes and decodes chunk type 14 as a list of avatar requests. Each entry has a user id, an
 * avatar id, an image format, a one-byte bit depth and a list of int sizes. getChunkBytes writes
 * an int entry count and then each entry between putHeader and patchSize. setChunkBytes reads the
 * same layout back and passes each entry to addAvatar, which adds it to the list that getAvatars
 * exposes. Decoding turns empty strings into null and appends to any entries already present.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.util.UTF8;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class GetAvatarsRequest extends Chunk
{
	private final List<Avatar> avatars;

	public GetAvatarsRequest()
	{
		this.avatars = new LinkedList<Avatar>();
	}

	public byte getChunkType()
	{
		return 14;
	}

	public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean responseUtf8, int mxitId)
	{
		int position = putHeader(buffer);

		buffer.putInt(this.avatars.size());
		for (Avatar avatar : this.avatars)
		{
			buffer.put(UTF8.getBytes(avatar.userId));
			buffer.put(UTF8.getBytes(avatar.avatarId));
			buffer.put(UTF8.getBytes(avatar.format));
			// Only the low 8 bits of bitDepth are sent, and buf.get reads a signed byte, so
			// bitDepth 200 decodes as -56.
			buffer.put((byte) avatar.bitDepth);

			// Nr. of dimensions
			buffer.putShort((short) avatar.sizes.length);
			// Dimensions
			for (int size : avatar.sizes)
			{
				buffer.putInt(size);
			}
		}

		patchSize(buffer, position);

		return buffer;
	}

	@Override
	public boolean setChunkBytes(ByteBuffer buf, int mxitId) throws ProtocolDecoderException
	{
		byte type = buf.get();
		if (type != getChunkType())
		{
			throw new RuntimeException("Not a GetAvatarsRequest: (" + type + ")");
		}

		int size;
		try
		{
			size = buf.getInt();

			// The entry count is a full int, unlike the short dimension count. A zero or negative
			// value skips the loop and adds nothing.
			int n = buf.getInt();
			for (int i = 0; i < n; i++)
			{
				String userId = UTF8.getString(buf);
				// Empty strings decode to null for userId, avatarId and format alike.
				if (userId.length() == 0)
				{
					userId = null;
				}
				String avatarId = UTF8.getString(buf);
				if (avatarId.length() == 0)
				{
					avatarId = null;
				}
				String format = UTF8.getString(buf);
				if (format.length() == 0)
				{
					format = null;
				}

				int bitDepth = buf.get();

				// Dimensions
				int[] sizes = new int[buf.getShort()];
				// The dimension count was read as a signed short. A negative value makes the array
				// allocation above throw, which surfaces as the ProtocolDecoderException below.
				for (int j = 0; j < sizes.length; j++)
				{
					sizes[j] = buf.getInt();
				}

				addAvatar(new Avatar(userId, avatarId, format, bitDepth, sizes));
			}
		}
		catch (Exception ex)
		{
			throw new ProtocolDecoderException("GetAvatarsRequest.setChunkBytes: cannot parse request");
		}

		if (log.isDebugEnabled())
		{
			log.debug("GetAvatarsRequest: size=" + size + ", remaining=" + buf.remaining());
		}

		return true;
	}

	public final void addAvatar(Avatar value)
	{
		this.avatars.add(value);
	}

	public final List<Avatar> getAvatars()
	{
		return this.avatars;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("GetAvatarsRequest {" + super.toString() + " ");
		for (Avatar avatar : this.avatars)
		{
			sb.append(avatar.toString() + " ");
		}
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Inner class, so each Avatar holds a reference to its enclosing request. The sizes array is
	 * stored as given, not copied.
	 */
	public class Avatar
	{

		protected String userId;
		protected String avatarId;
		protected String format;
		protected int bitDepth;
		protected int[] sizes;

		public Avatar(String userId, String avatarId, String format, int bitDepth, int[] sizes)
		{
			this.userId = userId;
			this.avatarId = avatarId;
			this.format = format;
			this.bitDepth = bitDepth;
			this.sizes = sizes;
		}

		public final String getUserId()
		{
			return this.userId;
		}

		public final void setUserId(String value)
		{
			this.userId = value;
		}

		public final String getAvatarId()
		{
			return this.avatarId;
		}

		public final void setAvatarId(String value)
		{
			this.avatarId = value;
		}

		public final String getFormat()
		{
			return this.format;
		}

		public final void setFormat(String value)
		{
			this.format = value;
		}

		public final int getBitDepth()
		{
			return this.bitDepth;
		}

		public final void setBitDepth(int value)
		{
			this.bitDepth = value;
		}

		public final int[] getSizes()
		{
			return this.sizes;
		}

		public final void setSizes(int[] sizes)
		{
			this.sizes = sizes;
		}

		public String toString()
		{
			StringBuilder sb = new StringBuilder("Avatar {" + "userId=[" + this.userId + "] avatarId=[" + this.avatarId + "] " + "format=[" + this.format + "] " + "bitDepth=[" + this.bitDepth + "] " + "sizes=[");
			for (int i = 0; i < this.sizes.length; i++)
			{
				if (i > 0)
				{
					sb.append(",");
				}
				sb.append(this.sizes[i]);
			}
			sb.append("]}");

			return sb.toString();
		}
	}
}
