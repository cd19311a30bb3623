/*
 * Which side of a session has gone idle, as reported to sessionIdle.
 */
package com.fenvevan.client.protocol.nio;

//--------------------------------------------------------------------------------------------------
public enum IdleStatus {
	READER_IDLE,
	WRITER_IDLE
}
