package com.fenvevan.client.socket.packet.feedback;

/**
 * This interface defines the packet types for feedback related packets.
 * 
 */
public interface FeedbackPacketType {
	
	/**
	 * Represents a {@link SendFeedbackRequest}.
	 */
	public static final int SEND_FEEDBACK_REQUEST = 1;
	
    /**
     * Represents a {@link SendFeedbackResponse}.
     */
	public static final int SEND_FEEDBACK_RESPONSE = 2;
	
}
