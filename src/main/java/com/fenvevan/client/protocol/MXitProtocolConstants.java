package com.fenvevan.client.protocol;

/**
 * Separators and token lengths of the wire protocol, shared by the encoders and the decoders.
 */
public final class MXitProtocolConstants {

	/** Separates the fields of a record (SOH). */
	public static final String FIELD_SEP = "\u0001";

	/** Separates the records of a packet (NUL). */
	public static final String RECORD_SEP = "\u0000";

	/** Length of the "ln=" token. */
	public static final int LEN_TOKEN_LENGTH = 3;

	/** Length of the "id=" token. */
	public static final int ID_TOKEN_LENGTH = 3;

	/** Length of the "cm=" token. */
	public static final int CMD_TOKEN_LENGTH = 3;

	/** The transports a client endpoint serves. */
	public enum ClientEndpointType {
		HTTP, Socket
	}

	private MXitProtocolConstants() {
	}
}
