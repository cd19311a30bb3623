package com.fenvevan.client.protocol.packet.roster;

public class ContactSet {

    private String csJID = null;
    private String csAlias = null;

    public ContactSet(String csJID, String csAlias) {
        this.csJID = csJID;
        this.csAlias = csAlias;
    }

    public String getCsJID() {
        return csJID;
    }

    public void setCsJID(String csJID) {
        this.csJID = csJID;
    }

    public String getCsAlias() {
        return csAlias;
    }

    public void setCsAlias(String csAlias) {
        this.csAlias = csAlias;
    }

    protected void build(StringBuilder stringBuilder) {
        stringBuilder.append('\u0001')
                .append((csJID == null ? "" : csJID)).append('\u0001')
                .append((csAlias == null ? "" : csAlias));
    }

    @Override
    public String toString() {
        return "ContactSet {csJID=[" + csJID + "] csAlias=[" + csAlias + "]}";
    }
}
