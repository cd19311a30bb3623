/*
 * Encodes and decodes chunk type 4, which carries an int size, an int operation code and a list of
 * contact address strings. getChunkBytes writes the two ints, a short count and each address
 * between putHeader and patchSize. setChunkBytes reads the same layout back, turns empty addresses
 * into null and appends them through addContactAddress to the list that getContactAddresses
 * exposes.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.util.UTF8;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class GetFileOperationRequest extends Chunk
{
	/**
	 * Value carried in the body, separate from the chunk size that setChunkBytes reads from the
	 * header.
	 */
	private int size;
	private int operation;
	private final List<String> contactAddresses;

	public GetFileOperationRequest(int size, int operation)
	{
		this.contactAddresses = new LinkedList<String>();
		this.size = 0;
		this.operation = 0;

		this.size = size;
		this.operation = operation;
	}

	public GetFileOperationRequest()
	{
		this(0, 0);
	}

	public byte getChunkType()
	{
		return 4;
	}

	public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean responseUtf8, int mxitId)
	{
		int position = putHeader(buffer);

		buffer.putInt(this.size);
		buffer.putInt(this.operation);

		// The count is sent as a short, so more than 32767 addresses wrap when cast.
		buffer.putShort((short) this.contactAddresses.size());
		for (String contactAddress : this.contactAddresses)
		{
			buffer.put(UTF8.getBytes(contactAddress));
		}

		patchSize(buffer, position);

		return buffer;
	}

	@Override
	protected boolean setChunkBytes(ByteBuffer buf, int mxitId) throws ProtocolDecoderException
	{
		byte type = buf.get();
		if (type != getChunkType())
		{
			throw new RuntimeException("Not a GetFileOperationRequest: (" + type + ")");
		}

		int size;
		try
		{
			// This local holds the header size and is only logged. The field with the same name is
			// read next, from the body.
			size = buf.getInt();
			this.size = buf.getInt();
			this.operation = buf.getInt();

			// getShort is signed, so a count above 32767 arrives negative and no addresses are
			// read.
			int n = buf.getShort();
			for (int i = 0; i < n; i++)
			{
				String contactAddress = UTF8.getString(buf);
				if (contactAddress.length() == 0)
				{
					contactAddress = null;
				}
				addContactAddress(contactAddress);
			}
		}
		catch (Exception ex)
		{
			throw new ProtocolDecoderException("GetFileOperationRequest.setChunkBytes: cannot parse request");
		}

		if (log.isDebugEnabled())
		{
			log.debug("GetFileOperationRequest: size=" + size + ", remaining=" + buf.remaining());
		}

		return true;
	}

	public final void addContactAddress(String contactAddress)
	{
		this.contactAddresses.add(contactAddress);
	}

	/**
	 * Returns the live list, so changes made by callers affect what the next encode writes.
	 */
	public final List<String> getContactAddresses()
	{
		return this.contactAddresses;
	}

	public int getSize()
	{
		return this.size;
	}

	public int getOperation()
	{
		return this.operation;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("GetFileOperationRequest {" + super.toString() + " " + "size=[" + this.size + "] " + "opration=[" + this.operation + "] " + "contactAddresses=[");

		for (int i = 0; i < this.contactAddresses.size(); i++)
		{
			if (i > 0)
			{
				sb.append(",");
			}
			sb.append((String) this.contactAddresses.get(i));
		}
		sb.append("]}");

		return sb.toString();
	}
}
