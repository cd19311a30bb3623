/*
 * Integer command codes for carousel requests, with zero reserved for Unknown.
 */
package com.fenvevan.client.http.packet;

/**
 * Types of Carousel commands.
 *
 */
public interface CarouselCommandType {

	public static final int Unknown = 0;

	public static final int GetMetadata = 1;

	public static final int GetImage = 2;

}
