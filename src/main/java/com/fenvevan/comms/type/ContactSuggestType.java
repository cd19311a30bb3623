/*
 * Four integer codes, 0 through 3, naming kinds of contact suggestion.
 */
package com.fenvevan.comms.type;

public interface ContactSuggestType {

    public static final int AddressBook = 0;
    public static final int Roster      = 1;
    public static final int UserFreetext    = 2;
    public static final int MxitId          = 3;

}
