/*
 * Maps a subsystem and packet type to an empty packet by delegating to each subsystem's own create
 * method, and can then fill that packet from JSON.
 */
package com.fenvevan.client.socket.packet;

import com.fenvevan.client.socket.packet.feedback.SendFeedbackResponse;
import com.fenvevan.client.socket.packet.groupchat.GroupChat;
import com.fenvevan.client.socket.packet.timeline.TimelinePacket;

public class PacketFactory {

	/**
	 * Only timeline, private group chat and feedback are routed; any other subsystem returns null.
	 */
	public static GenericPacket create(int subSystem, int packetType) {
		GenericPacket packet = null;
		switch (subSystem) {
		case SubsystemType.TIMELINE:
			packet = TimelinePacket.create(packetType);
			break;
		case SubsystemType.PRIVATE_GROUP_CHAT:
			packet = GroupChat.create(packetType);
			break;
		case SubsystemType.FEEDBACK_SERVICE:
			packet = SendFeedbackResponse.create(packetType);
			break;
		}
		return packet;
	}

	public static GenericPacket create(int subSystem, int packetType, String jsonData) {
		GenericPacket packet = null;

		GenericPacket tmpPacket = create(subSystem, packetType);

		if (tmpPacket != null) {
			try {
				tmpPacket.parse(jsonData);
				packet = tmpPacket;
			} catch (Exception e) {
				// A parse failure is printed and the method returns null rather than a half-filled
				// packet.
				e.printStackTrace();
			}
		}

		return packet;
	}
}
