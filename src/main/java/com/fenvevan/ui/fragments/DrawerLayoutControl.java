package com.fenvevan.ui.fragments;

import android.support.v4.widget.DrawerLayout;

/**
 * Implemented by components that give access to a DrawerLayout.
 */
public interface DrawerLayoutControl {

    /**
     * Gives callers the DrawerLayout held by the implementing component.
     */
    DrawerLayout getDrawerLayout();
}
