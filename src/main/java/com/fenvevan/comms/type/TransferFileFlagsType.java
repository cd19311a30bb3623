package com.fenvevan.comms.type;

/**
 * Flags associated with a file
 * 
 */
public class TransferFileFlagsType
{
	/**
	 * Each flag is a distinct power of two, so flags combine with | and are tested with (flags &
	 * X) != 0. For example, SEND_DEFAULTS is 256 | 4 | 1 = 261.
	 */
	public static final int ALLOW_FORWARD_ALL = 64; // can forward to any user on
															// the failover
	public static final int ALLOW_FORWARD_CHATROOM = 32; // can forward to any
															// chatroom on the
															// failover
	public static final int ALLOW_FORWARD_GATEWAYS = 16; // can forward to any
															// non-MXit
															// protocol user
	public static final int ALLOW_FORWARD_BOTS = 8; // can forward to any bot
													// located on the
													// failover
	public static final int ALLOW_FORWARD_MXIT = 4; // can forward to any user
													// on the same failover as
													// the sender
	public static final int AUTOFETCH = 2;
	public static final int MAY_SAVE_ALL = 1;
	public static final int AUTO_OPEN = 256; // open in a viewer immediately
												// after fetch
	public static final int AUTO_OPEN_ALWAYS = 512; // always open in a viewer
													// immediately after
													// fetch.
	public static final int MAY_SAVE_ALERT = 4096; // show an alert before
													// allowing save
	public static final int MAY_SAVE_GALLERY = 1024; // allow saving files into
														// the gallery
	public static final int MAY_SAVE_PHONE = 2048; // allow saving files onto
													// the phone
	public static final int SEND_DEFAULTS = AUTO_OPEN | ALLOW_FORWARD_MXIT | MAY_SAVE_ALL;

}
