/*
 * Response with code 45 that carries a room id as its only record field. It can be built as an
 * error with version 0 and no message, or as a success that needs protocol version 53 or more.
 */
package com.fenvevan.client.protocol.packet;

public class MXitInviteGroupChatResponse extends MXitResponse {
	// *********************************************************************************************
	// members
	// *********************************************************************************************
	private String rRoomId = null;

	// *********************************************************************************************
	// constructor
	// *********************************************************************************************
	public MXitInviteGroupChatResponse(int seqNo, int errorCode) {
		// In the error form rRoomId stays null and the message is null, so only the code is
		// reported.
		super(0, seqNo, 45, errorCode, null);
	}

	public MXitInviteGroupChatResponse(int version, int seqNo, String roomId) {
		super(version, seqNo, 45);

		// The check runs after super, so an unsupported version throws before any room id is
		// stored.
		if (version < 53) {
			// New from protocol version 5.3
			throw new IllegalArgumentException("Version not support for this packet");
		}
		this.rRoomId = roomId;
	}

	// *********************************************************************************************
	// Protected Methods
	// *********************************************************************************************
	@Override
	protected void getRecords(StringBuilder ms) {
		// The room id is written as the whole record, with no separators or terminator added here.
		ms.append(rRoomId);
	}

	// *********************************************************************************************
	// Getters and Setters
	// *********************************************************************************************
	public String getRRoomId() {
		return rRoomId;
	}

	public void setRRoomId(String roomId) {
		rRoomId = roomId;
	}

	@Override
	public String toString() {
		return "MXitInviteGroupChatResponse {" + super.toString() + " rRoomId=[" + rRoomId + "]}";
	}
}
