/*
 * Integer codes for storage kinds, from undefined through temporary, permanent and profile cover
 * page.
 */
package com.fenvevan.client.socket.packet;

public interface StoreType {

	public static final int UNDEFINED = 0x00;

	public static final int TEMPORARY = 0x01;

	public static final int PERMANENT = 0x02;

	public static final int PROFILE_COVER_PAGE = 0x03;
}
