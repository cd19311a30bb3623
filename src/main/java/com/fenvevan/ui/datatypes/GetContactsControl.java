package com.fenvevan.ui.datatypes;

import java.util.ArrayList;

/**
 * Callback that receives the chosen addresses once picking completes.
 */
public interface GetContactsControl {


    /**
     * Returns a list of the selected addresses upon completion
     * @param addresses the selected addresses
     */
    public void setAddressess(ArrayList<String> addresses);
}
