/*
 * Asks for the unread timeline post count as packet type 5, which carries only base fields and is
 * answered by type 6.
 */
package com.fenvevan.client.socket.packet.timeline;

public class GetUnreadTimelinePostsRequest extends TimelinePacket {

    public GetUnreadTimelinePostsRequest() {
        super(5);
    }
}
