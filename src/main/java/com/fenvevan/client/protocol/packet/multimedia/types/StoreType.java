/*
 * Store-type codes one to three, held as implicitly static interface constants.
 */
package com.fenvevan.client.protocol.packet.multimedia.types;

public interface StoreType {
    final int TEMPORARY = 1;
    final int PERMANENT_STORE_ID = 2;
    final int PROFILE_COVER_PAGE_ID = 3;

}
