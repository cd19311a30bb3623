/*
 * Adds a phone-book contact value, 10000, to the protocol's contact types.
 */
package com.fenvevan.comms.type;

public interface ContactType extends com.fenvevan.client.protocol.types.ContactType {

    /** Phone-book contact */
    public static final int PHONE_BOOK = 10000;


}
