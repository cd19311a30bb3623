package com.fenvevan.client.protocol.packet.notification;

import com.fenvevan.client.protocol.packet.MXitRequest;

import java.util.ArrayList;
import java.util.List;

public class MXitGetNotificationTokensRequest extends MXitRequest {

    List<String> m_names = new ArrayList<String>();

    /**
     * @param version
     *            the protocol version that will be used
     * @param sessionId
     *            the Protocol Session ID
     * @param sequence
     *            the sequence number
     * @param msisdn
     *            the msisdn of the user making the request
     */
    public MXitGetNotificationTokensRequest(final int version,
                                            final int sessionId,
                                            final int sequence,
                                            final String msisdn) {
        super(version, sessionId, sequence, 66, msisdn);
    }

    /**
     * Create a request with no sequence number
     * 
     * @param version
     *            the MXit protocol version
     * @param msisdn
     *            this user's MSISDN
     */
    public MXitGetNotificationTokensRequest(final int version, final String msisdn) {
        this(version, 0, msisdn);
    }

    /**
     * Create a request with a caller-supplied sequence number and leave sessionid as zero.
     * 
     * @param version
     *            the MXit protocol version
     * @param seqNo
     *            the sequence number
     * @param msisdn
     *            this user's MSISDN
     */
    public MXitGetNotificationTokensRequest(final int version, final int seqNo, final String msisdn) {
        this(version, 0 /* sessionId */, seqNo, msisdn);
    }


    public void addName(String p_name) {
        m_names.add(p_name);
    }


    public List<String> getNames() {
        return m_names;
    }


    @Override
    protected void getMs(StringBuilder ms) {
        ms.append("ms=");
        ms.append(m_names.size());
        for (String name : m_names) {
            ms.append('\u0001').append(name);
        }
    }


    @Override
    protected void getCr(StringBuilder cr) {
        // nothing to do here
    }


    @Override
    public String toString() {
        return "MXitGetNotificationTokensRequest{" +
                super.toString() +
                ", names=" + m_names +
                '}';
    }
}
