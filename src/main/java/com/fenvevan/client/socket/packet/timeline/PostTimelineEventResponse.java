/*
 * Reply to a text post (type 4); the parent classes do all the decoding of ErrorCode,
 * ClientEventId and an optional ActivityId.
 */
package com.fenvevan.client.socket.packet.timeline;

public class PostTimelineEventResponse extends TimelinePostResponsePacket {
    public PostTimelineEventResponse() {
	super(4);
    }
}
