package com.fenvevan.client.protocol.packet.roster;

import com.fenvevan.client.protocol.packet.MXitRequest;

import java.util.HashSet;
import java.util.Set;

public class MXitRenameGroupRequest extends MXitRequest {

    private String msGroup = null;
    private final Set<ContactSet> msContacts = new HashSet<ContactSet>();

    public MXitRenameGroupRequest(int version, int cmd, String msisdn, int sequence, int sessionId, String msGroup) {
        super(version, sessionId, sequence, cmd, msisdn);
        this.msGroup = msGroup;
    }


    public MXitRenameGroupRequest(int version, int cmd, String msisdn, String msGroup, Set<ContactSet> msContacts) {
        super(version, cmd, msisdn);
        this.msGroup = msGroup;
        this.msContacts.addAll(msContacts);
    }

    public MXitRenameGroupRequest(int version, String msisdn, int sequence, int sessionId, String msGroup, Set<ContactSet> msContacts) {
        super(version, sessionId, sequence, 29, msisdn);
        this.msGroup = msGroup;
        this.msContacts.addAll(msContacts);
    }

    public MXitRenameGroupRequest(int version, String msisdn, String msGroup) {
        super(version, 29, msisdn);
        this.msGroup = msGroup;
    }

    @Override
    protected void getCr(StringBuilder stringBuilder) {
    }

    public String getMsGroup() {
        return msGroup;
    }

    public void setMsGroup(String msGroup) {
        this.msGroup = msGroup;
    }

    @Override
    protected void getMs(StringBuilder stringBuilder) {
        stringBuilder.append("ms=")
                .append((msGroup == null ? "" : msGroup)).append('\u0001').append(msContacts.size());

        for (ContactSet cs : msContacts) {
            if (cs != null) {
                cs.build(stringBuilder);
            }
        }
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

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder()
                .append("MXitRenameGroupRequest {")
                .append(super.toString())
                .append("]")
                .append(" msGroup=[")
                .append(msGroup)
                .append("]");

        for (ContactSet cs : msContacts) {
            sb.append(" ").append(cs);
        }

        return sb.append("}").toString();
    }
}
