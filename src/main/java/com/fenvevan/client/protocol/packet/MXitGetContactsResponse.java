package com.fenvevan.client.protocol.packet;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * The MXitGetContactsResponse is sent with a list of contacts in reply to the {@link MXitGetContactRequest} command.
 */
public class MXitGetContactsResponse extends MXitResponse {

    /**
     * List of contact items for the response.
     */
    List<RosterItem> rosterItems = new LinkedList<RosterItem>();

    /**
     * Serialised only when the interface version is 68 or above.
     */
    private boolean completeRoster = false;

    /**
     * Instantiates a new mxit get contacts response.
     * 
     * @param interVersion
     *            the inter version
     * @param seqNumber
     *            the seq number
     */
    public MXitGetContactsResponse(int interVersion, int seqNumber) {
        super(interVersion, seqNumber, 3);
    }

    /**
     * Instantiates a new mxit get contacts response.
     * 
     * @param seqNumber
     *            the seq number
     * @param errorCode
     *            the error code
     * @param errDesc
     *            the err desc
     */
    public MXitGetContactsResponse(int seqNumber, int errorCode, String errDesc) {
        super(0, seqNumber, 3, errorCode, errDesc);
    }

    /**
     * Adds the item with an empty status message.
     * 
     * @param group
     *            the group
     * @param msisdn
     *            the msisdn
     * @param nickname
     *            the nickname
     * @param presence
     *            the presence
     * @param type
     *            the type
     * @param mood
     *            the mood
     * @param flags
     *            the flags
     * @param subType
     *            the subscription type
     */
    public void addItem(String group, String msisdn, String nickname, int presence, int type,
            int mood, long flags, char subType) {
        // Passes an empty status message rather than null.
        addItem(group, msisdn, nickname, presence, type, mood, flags, subType, "");
    }

    /**
     * Adds the item.
     * 
     * @param group
     *            the group
     * @param msisdn
     *            the msisdn
     * @param nickname
     *            the nickname
     * @param presence
     *            the presence
     * @param type
     *            the type
     * @param mood
     *            the mood
     * @param flags
     *            the flags
     * @param subType
     *            the subscription type
     * @param message
     *            the status message
     */
    public void addItem(String group, String msisdn, String nickname, int presence, int type,
            int mood, long flags, char subType, String message) {
        // Passes the response's interface version so the item is built for the same version as the
        // response.
        RosterItem rosterItem = new RosterItem(group, msisdn, nickname, presence, type, mood,
                flags, subType, message, this.version);
        this.rosterItems.add(rosterItem);
    }

    public void addItem(String group, String msisdn, String nickname, int presence, int type,
            int mood, long flags, char subType, String message, int port) {
        RosterItem rosterItem = new RosterItem(group, msisdn, nickname, presence, type, mood,
                flags, subType, message, this.version, port);
        this.rosterItems.add(rosterItem);
    }

    public void addItem(String group, String msisdn, String nickname, int presence, int type,
            int mood) {
        // Unlike the longer overloads, this one does not pass the response version to the item.
        RosterItem rosterItem = new RosterItem(group, msisdn, nickname, presence, type, mood);
        this.rosterItems.add(rosterItem);
    }

    public void addItem(String group, String msisdn, String nickname, int presence, int type) {
        // This overload also builds the item without the response version.
        RosterItem rosterItem = new RosterItem(group, msisdn, nickname, presence, type);
        this.rosterItems.add(rosterItem);
    }

    @Override
    protected void getRecords(StringBuilder builder) {
        // Items are written in insertion order. Null entries are skipped, so a null added through
        // addRosterItem leaves no record.
        for (RosterItem rosterItem : this.rosterItems) {
            if (rosterItem != null) {
                rosterItem.getRecord(builder);
            }
        }

        // complete roster flag will only exist if interface version is >=68
        if (this.version >= 68) {
            // The flag goes directly after the last roster record with no separator. For example,
            // with two items, version 68 and completeRoster true, the output ends with the second
            // record followed by "1".
            if (completeRoster) {
                builder.append(1);
            } else {
                builder.append(0);
            }
        }
    }

    /**
     * Adds the roster items.
     * 
     * @param rosterItem
     *            the rosterItem
     */
    public void addRosterItem(RosterItem rosterItem) {
        // Nothing is checked here; null items are only filtered out when records are written.
        this.rosterItems.add(rosterItem);
    }

    public Collection<RosterItem> getRosterItems() {
        // Returns the live list, so changes made by the caller change what gets serialised.
        return this.rosterItems;
    }

    /**
     * @return indication that a complete roster has been sent
     */
    public boolean isCompleteRoster() {
        return completeRoster;
    }

    /**
     * Indication of whether a complete roster has been sent
     */
    public void setCompleteRoster(boolean completeRoster) {
        this.completeRoster = completeRoster;
    }

    @Override
    public String toString() {
        StringBuilder returnStr = new StringBuilder();
        returnStr.append("MXitGetContactsResponse {").append(super.toString());
        returnStr.append(" completeRoster=[").append(completeRoster).append("]  ");

        // Items
        for (RosterItem rost : this.rosterItems) {
            returnStr.append(rost).append(" ");
        }
        returnStr.append("}");
        return returnStr.toString();
    }
}
