/*
 * Callback interface for code that reacts when a SIP connection opens; its one method takes no
 * arguments.
 */
package com.fenvevan.voip;

public interface SipConnectionListener {

    void onSipConnectionOpened();

}
