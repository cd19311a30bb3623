/*
 * Represents one device contact and turns it into a JSON object with DeviceContactId, a nested
 * Name object holding First and Last, and a ContactEntries array. Each AddressbookEntry appends
 * its own object to the shared array, so entries appear in array order.
 */
package com.fenvevan.client.socket.packet.addressbook.entities;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class AddressbookContact {

    private AddressbookEntry[] addressbookEntries;
    private String deviceContactId;
    private String firstname;
    private String lastname;

    public AddressbookContact(String deviceContactId, String firstname, String lastname) {
        // Leaves entries null, so setAddressbookEntries must supply an array before encode is
        // called, since encode loops over it.
        this(null, deviceContactId, firstname, lastname);
    }

    public AddressbookContact(AddressbookEntry[] contactEntries,
                              String deviceContactId,
                              String firstname,
						   	  String lastname) {
        this.addressbookEntries = contactEntries;
        this.deviceContactId = deviceContactId;
        this.firstname = firstname;
        this.lastname = lastname;
    }

    /*****************************************************
                         Methods
     *****************************************************/

    public JSONObject encode() throws JSONException {

        JSONObject obj = new JSONObject();
        obj.putOpt("DeviceContactId", this.deviceContactId);

        JSONObject name = new JSONObject();
        name.putOpt("First", this.firstname);
        name.putOpt("Last", this.lastname);

        obj.putOpt("Name", name);

        // For example, two entries produce a two-element array, and an empty entries array
        // produces an empty ContactEntries array.
        JSONArray jsonEntries = new JSONArray();

        for (int i = 0; i < this.addressbookEntries.length; i++) {
            // encode returns the same array it was given, so reassigning keeps one growing array.
            jsonEntries = this.addressbookEntries[i].encode(jsonEntries);
        }

        obj.putOpt("ContactEntries", jsonEntries);

        return obj;
    }

    /*****************************************************
                      Getters & Setters
     *****************************************************/

    public AddressbookEntry[] getAddressbookEntries() {
        return this.addressbookEntries;
    }

	public String getDeviceContactId() {
    	return this.deviceContactId;
    }

	public String getFirstname() {
    	return this.firstname;
    }

	public String getLastname() {
    	return this.lastname;
    }

	/**
	 * Replaces the array reference used by the next encode.
	 */
	public void setAddressbookEntries(AddressbookEntry[] addressbookEntries) {
        this.addressbookEntries = addressbookEntries;
    }
}
