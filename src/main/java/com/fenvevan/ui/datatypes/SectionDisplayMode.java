package com.fenvevan.ui.datatypes;

/**
 * Defines a section heading item display mode for an ContactsAdapter
 */
public interface SectionDisplayMode {

    /**
     * Do not display the heading item
     */
    public static final int NONE = 0;

    /**
     * Hide heading item when there is no contacts following it
     */
    public static final int CAN_HIDE = 1;

    /**
     * Always display the heading item
     */
    public static final int SHOW_ALWAYS = 2;
}
