package com.fenvevan.ui.datatypes;

/**
 * Types of views allowed in a ContactsFragment
 */
public class ContactViewType {

    /**
     * An item that represents a MXit contact
     */
    public static final int MXIT = 0;

    /**
     * An item that represents a phone contact
     */
    public static final int PHONE = 1;

    /**
     * A header section item
     */
    public static final int SECTION_HEADING = 2;

    /**
     * A disabled section item.
     */
    public static final int DISABLED_SECTION = 3;


    /**
     * Total number of view types (make sure to update this if new types are added)
     */
    public static final int COUNT = 4;

    /**
     * Determine if view type is selectable or not
     * @param type the view type
     * @return true if selectable, else false
     */
    public static final boolean isSelectable(int type) {
        // Only MXIT and PHONE items are selectable. SECTION_HEADING, DISABLED_SECTION and any
        // unknown value return false, so a new contact type must be listed here to become
        // selectable.
        switch (type) {
            case ContactViewType.MXIT:
            case ContactViewType.PHONE:
                return true;
            default:
                return false;
        }
    }
}
