/*
 * Holds one address book match: the user id and names are fixed when it is built, while the device
 * contact id and the auto-friended flag are filled in later.
 */
package com.fenvevan.client.socket.packet.friendsuggest.entities;

/**
 * A contact of the uploaded address book that the server matched to a user.
 */
public class AddressbookMatchContact {

    private final String userId;
    private final String firstname;
    private final String lastname;
    /**
     * Stays null until setDeviceContactId is called.
     */
    private String deviceContactId;
    /**
     * False until setAutoFriended sets it.
     */
    private boolean autoFriended;

    public AddressbookMatchContact(String userId, String firstname, String lastname) {
        this.userId = userId;
        this.firstname = firstname;
        this.lastname = lastname;
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getDeviceContactId() {
        return deviceContactId;
    }

    public void setDeviceContactId(String deviceContactId) {
        this.deviceContactId = deviceContactId;
    }

    public boolean isAutoFriended() {
        return autoFriended;
    }

    public void setAutoFriended(boolean autoFriended) {
        this.autoFriended = autoFriended;
    }
}
