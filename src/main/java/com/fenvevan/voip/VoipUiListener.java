/*
 * Callbacks that a user interface implements to follow each stage of a call for a named account.
 * They run from incoming or outgoing setup through ringing, connection and local or remote hold,
 * to hang-up. Hang-ups and call errors also pass an integer code.
 */
package com.fenvevan.voip;

public interface VoipUiListener {

    public void onIncomingCall(String accountName, String number);

    public void onEarlyMedia(String accountName);

    public void onCalling(String accountName);

    public void onRinging(String accountName);

    public void onCallConnected(String accountName);

    public void onHangup(String accountName, int telephonyCisco);

    public void onLocalHold(String accountName);

    public void onLocalUnhold(String accountName);

    public void onRemoteHold(String accountName);

    public void onRemoteUnhold(String accountName);

    public void onError(String accountName);

    public void onCallError(String accountName, int error);

}
