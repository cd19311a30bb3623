/*
 * Encodes and decodes chunk type 14 as a list of avatar images. Each image has a user id, avatar
 * id, format, bit depth, crc, width, height and optional image bytes. getChunkBytes writes an int
 * count and each image between putHeader and patchSize. setChunkBytes reads them back into the
 * same list that addAvatarImage fills and getAvatarImages exposes. Missing image data is written
 * as length 0, and length 0 decodes back to null, so null data survives a round trip.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.util.HexFormatter;
import com.fenvevan.client.protocol.util.UTF8;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class GetAvatarsResponse extends Chunk
{
	private final List<AvatarImage> avatarImages;

	public GetAvatarsResponse()
	{
		this.avatarImages = new LinkedList<AvatarImage>();
	}

	public byte getChunkType()
	{
		return 14;
	}

	public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean responseUtf8, int mxitId)
	{
		int position = putHeader(buffer);

		buffer.putInt(this.avatarImages.size());

		for (AvatarImage avatarImage : this.avatarImages)
		{
			buffer.put(UTF8.getBytes(avatarImage.userId));
			buffer.put(UTF8.getBytes(avatarImage.avatarId));
			buffer.put(UTF8.getBytes(avatarImage.format));
			// Only the low 8 bits of bitDepth are sent, and the decoder reads a signed byte, so
			// 200 comes back as -56.
			buffer.put((byte) avatarImage.bitDepth);

			buffer.putInt(avatarImage.crc);
			buffer.putInt(avatarImage.width);
			buffer.putInt(avatarImage.height);

			// Null data is sent as length 0 with no bytes following, which matches the decoder's
			// handling of an empty image.
			if (avatarImage.data == null)
			{
				buffer.putInt(0);
			}
			else
			{
				buffer.putInt(avatarImage.data.length);
				buffer.put(avatarImage.data);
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
			throw new RuntimeException("Not a GetAvatarsResponse: (" + type + ")");
		}

		int size;
		try
		{
			size = buf.getInt();

			// A size of zero or less means an empty body, and the list is left untouched.
			if (size > 0)
			{
				int entries = buf.getInt();
				for (int i = 0; i < entries; i++)
				{
					String userId = UTF8.getString(buf);
					// Only userId is mapped from empty to null; avatarId and format keep empty
					// strings.
					if (userId.length() == 0)
					{
						userId = null;
					}

					String avatarId = UTF8.getString(buf);
					String format = UTF8.getString(buf);
					byte colorDepth = buf.get();
					int crc = buf.getInt();
					int width = buf.getInt();
					int height = buf.getInt();

					int dataLen = buf.getInt();
					// Caps each image at 1000000 bytes before allocating, and this exception is
					// caught below and rethrown with the generic message. A length within the cap
					// but above the remaining bytes passes this check and fails in buf.get
					// instead.
					if (dataLen > 1000000)
					{
						throw new ProtocolDecoderException("GetAvatarsResponse: Data length exceeds max packet size: " + dataLen);
					}
					byte[] data = null;
					// A zero or negative length leaves data null, reads no bytes, and parsing
					// continues with the next entry.
					if (dataLen > 0)
					{
						data = new byte[dataLen];
						buf.get(data);
					}

					// The constructor's single dimension would set both width and height. It gets
					// 0 here, and the decoded values are applied by the setters afterwards.
					AvatarImage avatarImage = new AvatarImage(userId, avatarId, format, colorDepth, 0, data);
					avatarImage.setCrc(crc);
					avatarImage.setWidth(width);
					avatarImage.setHeight(height);
					this.avatarImages.add(avatarImage);
				}
			}
		}
		catch (Exception ex)
		{
			throw new ProtocolDecoderException("GetAvatarsResponse.setChunkBytes: cannot parse request");
		}

		if (log.isDebugEnabled())
		{
			log.debug("GetAvatarsResponse: size=" + size + ", remaining=" + buf.remaining());
		}

		return true;
	}

	public List<AvatarImage> getAvatarImages()
	{
		return this.avatarImages;
	}

	public void addAvatarImage(AvatarImage avatarImage)
	{
		this.avatarImages.add(avatarImage);
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("GetAvatarsResponse {" + super.toString() + " ");
		for (AvatarImage avatarImage : this.avatarImages)
		{
			sb.append(avatarImage.toString() + " ");
		}
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Inner class, so each image keeps a reference to its enclosing response. The data array is
	 * stored without copying.
	 */
	public class AvatarImage
	{

		protected int crc;
		protected String userId;
		protected String avatarId;
		protected String format;
		protected int bitDepth;
		protected int width;
		protected int height;
		protected byte[] data;

		/**
		 * dimension is assigned to both width and height, so the image is square unless setWidth
		 * or setHeight later changes one side.
		 */
		public AvatarImage(String userId, String avatarId, String format, int bitDepth, int dimension, byte[] data)
		{
			this.userId = userId;
			this.avatarId = avatarId;
			this.format = format;
			this.bitDepth = bitDepth;
			this.width = dimension;
			this.height = dimension;
			this.data = data;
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

		public final int getCrc()
		{
			return this.crc;
		}

		public final void setCrc(int crc)
		{
			this.crc = crc;
		}

		public final int getWidth()
		{
			return this.width;
		}

		public final void setWidth(int width)
		{
			this.width = width;
		}

		public final int getHeight()
		{
			return this.height;
		}

		public final void setHeight(int height)
		{
			this.height = height;
		}

		public final byte[] getData()
		{
			return this.data;
		}

		public final void setData(byte[] data)
		{
			this.data = data;
		}

		public String toString()
		{
			// Image bytes are printed through HexFormatter, so the string grows with the data, and
			// null data prints as null.
			StringBuilder sb = new StringBuilder(new StringBuilder().append("AvatarImage {userId=[").append(this.userId).append("] avatarId=[").append(this.avatarId).append("] format=[").append(this.format).append("] bitDepth=[").append(this.bitDepth).append("] crc=[").append(this.crc).append("] width=[").append(this.width).append("] height=[").append(this.height).append("] data=[").append(this.data != null ? HexFormatter.formatHex(this.data) : this.data).append("]}").toString());

			return sb.toString();
		}
	}
}
