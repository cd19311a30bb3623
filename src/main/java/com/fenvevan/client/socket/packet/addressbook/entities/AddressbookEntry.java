/*
 * One contact detail, held as a value plus an integer type and written as an object with
 * ContactEntryType and Value.
 */
package com.fenvevan.client.socket.packet.addressbook.entities;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class AddressbookEntry {

    private String value;
    private int entryType;

    public AddressbookEntry(String value, int entryType) {
        this.value = value;
        this.entryType = entryType;
    }

    /**
     * Appends its object to the caller's array and returns that same array, letting
     * AddressbookContact build one list across all its entries.
     */
    public JSONArray encode(JSONArray entries) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("ContactEntryType", this.entryType);
        obj.putOpt("Value", this.value);

        entries.put(obj);

        return entries;
    }

    public int getEntryType() {
        return this.entryType;
    }

    public String getValue() {
        return this.value;
    }
}
