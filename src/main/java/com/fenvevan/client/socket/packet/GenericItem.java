/*
 * Holds one binary item framed as a big-endian length int, a subsystem int, a packet-type short
 * and raw data bytes, and encode and decode mirror each other over Data streams. The length field
 * counts everything after itself, so HEADER_SIZE of 6 covers only the subsystem and type fields.
 * Flags and contact address come only from the constructor and never enter the bytes.
 */
package com.fenvevan.client.socket.packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GenericItem {
	public static final int HEADER_SIZE = 6;
	private long flags;
	private int subSystem;
	private short dataPacketType;
	private byte[] data;
	private String contactAddress;

	public GenericItem() {
	}

	public GenericItem(long flags, int subSystem, short dataPacketType, String contactAddress) {
		this.flags = flags;
		this.subSystem = subSystem;
		this.dataPacketType = dataPacketType;
		this.contactAddress = contactAddress;
	}

	private int getLength() {
		return getDataLength() + HEADER_SIZE;
	}

	public void decode(byte[] payload) throws IOException {
		ByteArrayInputStream parser = new ByteArrayInputStream(payload);
		DataInputStream parserdata = new DataInputStream(parser);
		int length = parserdata.readInt();
		this.subSystem = parserdata.readInt();
		this.dataPacketType = parserdata.readShort();
		// This check runs after the header reads, so a payload under 10 bytes fails earlier with
		// EOFException. A length below 6, or one beyond the remaining bytes, is rejected before
		// the data array is allocated.
		if (length < HEADER_SIZE || length - HEADER_SIZE > parserdata.available()) {
			throw new IOException("Invalid item length: " + length);
		}
		this.data = new byte[length - HEADER_SIZE];
		parserdata.readFully(this.data);
	}

	public byte[] encode() throws IOException {
		ByteArrayOutputStream bytedata = new ByteArrayOutputStream();
		DataOutputStream writerdata = new DataOutputStream(bytedata);
		int length = getLength();
		writerdata.writeInt(length);
		writerdata.writeInt(subSystem);
		writerdata.writeShort(dataPacketType);
		// Null data writes no body, so the length field is 6.
		if (this.data != null) {
			writerdata.write(data);
		}

		return bytedata.toByteArray();
	}

	public String getContactAddress() {
		return this.contactAddress;
	}

	public byte[] getData() {
		return data;
	}

	protected int getDataLength() {
		if (this.data == null) {
			return 0;
		}

		return this.data.length;
	}

	public int getDataPacketType() {
		return this.dataPacketType;
	}

	public long getFlags() {
		return this.flags;
	}

	/**
	 * For example, 10 data bytes give a length of 16 and 20 encoded bytes.
	 */
	public int getPayloadSize() {
		// we must include the length field as part of the payload size
		return getLength() + 4;
	}

	public int getSubSystem() {
		return this.subSystem;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
