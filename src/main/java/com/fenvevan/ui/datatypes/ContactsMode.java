package com.fenvevan.ui.datatypes;

/**
 * Defines the various modes a contactPicker activity can be launched from
 */
public interface ContactsMode {

    /**
     * Starts the picker in a mode that will allow the user to send a single image
     */
    public static final int SendSingleImage = 1;
    /**
     * Starts the picker in a mode that will allow the user to send a single textual message
     */
    public static final int SendSingleText = 2;
    /**
     * Starts the picker in a mode that will allow the user to pick multiple contacts
     */
    public static final int GetMultipleContacts = 3;

    /**
     * Starts the picker in a mode that will change nothing
     */
    public static final int Normal = 4;

    /**
     * Starts the picker without any normal settings
     */
    public static final int Simple = 5;
}
