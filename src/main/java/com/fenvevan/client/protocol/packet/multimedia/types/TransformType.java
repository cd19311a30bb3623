/*
 * Transform codes; MANIPULATE_IMAGE equals ManipulateImage.TYPE and the decoder's case.
 */
package com.fenvevan.client.protocol.packet.multimedia.types;

public interface TransformType {

    final int NONE = 0;
    final int MANIPULATE_IMAGE = 1;
}
