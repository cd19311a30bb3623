package com.fenvevan.client.http.packet.reportabuse.entities;

/**
 * A report-abuse type or offending object: its id and display name.
 */
public class OffendingObject {

    private final int id;
    private final String displayName;

    public OffendingObject(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
