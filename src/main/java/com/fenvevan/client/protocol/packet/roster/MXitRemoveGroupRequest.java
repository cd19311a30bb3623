package com.fenvevan.client.protocol.packet.roster;

import com.fenvevan.client.protocol.packet.MXitRequest;

import java.util.HashSet;
import java.util.Set;

public class MXitRemoveGroupRequest extends MXitRequest {

    public boolean msDeleteContacts = false;
    private final Set<ContactSet> msContacts = new HashSet<ContactSet>();
    private String fGroup;

    public MXitRemoveGroupRequest(int version, String msisdn, int sequence, int sessionId, boolean msDeleteContacts) {
        super(version, sessionId, sequence, 30, msisdn);
        this.msDeleteContacts = msDeleteContacts;
    }

    public MXitRemoveGroupRequest(int version, String msisdn, int sequence, int sessionId, boolean msDeleteContacts, Set<ContactSet> msJids) {
        super(version, sessionId, sequence, 30, msisdn);
        this.msDeleteContacts = msDeleteContacts;
        this.msContacts.addAll(msJids);
    }

    public MXitRemoveGroupRequest(int version, String msisdn, int sequence, int sessionId, boolean msDeleteContacts, Set<ContactSet> msJids, String group) {
        super(version, sessionId, sequence, 30, msisdn);
        this.msDeleteContacts = msDeleteContacts;
        this.msContacts.addAll(msJids);
        fGroup = group;
    }

    public MXitRemoveGroupRequest(int version, String msisdn, boolean msDeleteContacts) {
        super(version, 30, msisdn);
        this.msDeleteContacts = msDeleteContacts;
    }

    public MXitRemoveGroupRequest(int version, String msisdn, boolean msDeleteContacts, Set<ContactSet> msJids) {
        super(version, 30, msisdn);
        this.msDeleteContacts = msDeleteContacts;
        this.msContacts.addAll(msJids);
    }

    public boolean isMsDeleteContacts() {
        return msDeleteContacts;
    }

    public void setMsDeleteContacts(boolean msDeleteContacts) {
        this.msDeleteContacts = msDeleteContacts;
    }

    public boolean addContact(ContactSet contactSet) {
        return msContacts.add(contactSet);
    }

    public boolean addContact(String jid, String nickName) {
        return msContacts.add(new ContactSet(jid, nickName));
    }

    public void removeContact(ContactSet contactSet) {
        msContacts.remove(contactSet);
    }

    public Set<ContactSet> getContacts() {
        return msContacts;
    }

    public void setGroup(String group) {
        this.fGroup = group;
    }

    public String getGroup() {
        return fGroup;
    }

    @Override
    protected void getCr(StringBuilder stringBuilder) {
    }

    @Override
    protected void getMs(StringBuilder stringBuilder) {
        stringBuilder.append("ms=").append((msDeleteContacts ? 0x1 : 0x0)).append('\u0001').append(msContacts.size());

        for (ContactSet cs : msContacts) {
            if (cs != null) {
                cs.build(stringBuilder);
            }
        }

        if (fGroup != null) {
            stringBuilder.append('\u0001').append(fGroup);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MXitRemoveGroupRequest {")
          .append(" msDeleteContacts=[")
          .append(msDeleteContacts).append("]")
          .append(" Jids=[");

        for (ContactSet cs : msContacts) {
            sb.append(" ").append(cs);
        }

        sb.append("]").append(" Group=[").append(fGroup).append(" ]}");

        return sb.toString();
    }
}
