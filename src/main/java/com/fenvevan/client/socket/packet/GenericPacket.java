package com.fenvevan.client.socket.packet;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.utils.StringUtil;

import java.util.Hashtable;

public abstract class GenericPacket extends JsonFactory {

	private int packetType = UNKNOWN_PACKET_TYPE;

	/********** Static Members **********/

	public static final int UNKNOWN_PACKET_TYPE = 0x00;

	public static final int SUCCESS = 0x00;

	private static final String KEY_PACKET_TYPE = "PacketType";

	/**
	 * Shared by all packets and keyed by message id.
	 */
	private static Hashtable requestPackets = new Hashtable();

	/********** Instance Members **********/

	/**
	 * Message id field used to identify request / response messages.
	 */
	public String messageId;

	/**
	 * Starts at 1 and only grows, so ids are decimal digits that subclasses parse as long.
	 */
	private static long messageIdCounter = 1;

	/********** Constructor **********/

	public GenericPacket(int packetType) {
		this.packetType = packetType;
		this.messageId = generateMessageId();
	}

	/********** Methods **********/

	/**
	 * Adds the request packet.
	 */
	public void addRequestPacket() {
		// Stored under the current id. A later refreshMessageId leaves this entry under the old
		// key.
		requestPackets.put(this.messageId, this);
	}

	/**
	 * Generates message ID.
	 * 
	 * @return message ID
	 */
	public synchronized String generateMessageId() {
		synchronized (GenericPacket.class) {
			return Long.toString(messageIdCounter++);
		}
	}

	public abstract long getMatchId();

	/**
	 * Gets the message id.
	 * 
	 * @return the message id
	 */
	public final String getMessageId() {
		return this.messageId;
	}

	/**
	 * Gets the packet type.
	 * 
	 * @return the packet type
	 */
	public final int getPacketType() {
		return this.packetType;
	}

	/**
	 * Gets the request packet.
	 * 
	 * @return the request packet
	 */
	public GenericPacket getRequestPacket() {
		GenericPacket req = null;
		// One-shot lookup: the match is removed, so a second call with the same id returns null.
		if (this.messageId != null && requestPackets.containsKey(this.messageId)) {
			req = (GenericPacket) requestPackets.get(this.messageId);
			requestPackets.remove(this.messageId);
		}
		return req;
	}

	public int getResultCode() {
		return -1;
	}

	public void onDecode(JSONObject obj) throws JSONException {
	}

	protected void onEncode(JSONObject obj) throws JSONException {
		// Narrowed to short, so types above 32767 wrap; for example, 70000 is written as 4464.
		obj.put(KEY_PACKET_TYPE, (short) this.packetType);
	}

	public void parse(JSONObject obj) throws JSONException {
		// A missing PacketType keeps the type set by the constructor.
		this.packetType = obj.optInt(KEY_PACKET_TYPE, packetType);
		onDecode(obj);
	}

	public void parse(String json) throws JSONException {
		parse(new JSONObject(json));
	}

	public void parseBinary(byte[] message) throws JSONException {
		String json = null;
		try {
			json = new String(message, "UTF-8");
		} catch (Exception e) {
			// Used only if UTF-8 is unsupported. JSON errors still propagate from parse.
			json = new String(message);
		}
		parse(json);
	}

	public final void refreshMessageId() {
		this.messageId = generateMessageId();
	}

	/**
	 * Sets the packet type.
	 * 
	 * @param packetType
	 */
	public final void setPacketType(int packetType) {
		this.packetType = packetType;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(StringUtil.getClassName(this)).append("{").append(encode()).append("}");
		return sb.toString();
	}
}
