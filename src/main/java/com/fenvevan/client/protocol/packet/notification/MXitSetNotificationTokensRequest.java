package com.fenvevan.client.protocol.packet.notification;

import com.fenvevan.client.protocol.packet.MXitRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Request with command 67 that carries name/value token pairs to be stored.
 */
public class MXitSetNotificationTokensRequest extends MXitRequest {

    List<NotificationToken> m_tokens = new ArrayList<NotificationToken>();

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
    public MXitSetNotificationTokensRequest(final int version,
                                            final int sessionId,
                                            final int sequence,
                                            final String msisdn) {
        // Command 67 must match MXitSetNotificationTokensResponse.
        super(version, sessionId, sequence, 67, msisdn);
    }

    /**
     * Create a request with no sequence number
     * 
     * @param version
     *            the MXit protocol version
     * @param msisdn
     *            this user's MSISDN
     */
    public MXitSetNotificationTokensRequest(final int version, final String msisdn) {
        // Both the session id and the sequence end up as 0.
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
    public MXitSetNotificationTokensRequest(final int version, final int seqNo, final String msisdn) {
        this(version, 0 /* sessionId */, seqNo, msisdn);
    }


    public void addToken(String p_name, String p_value) {
        addToken(new NotificationToken(p_name, p_value));
    }


    public void addToken(NotificationToken p_notificationToken) {
        // Tokens must not be null, because getMs calls getRecord on each one.
        m_tokens.add(p_notificationToken);
    }


    public List<NotificationToken> getTokens() {
        // Returns the live list, so changing it changes what getMs encodes.
        return m_tokens;
    }


    @Override
    protected void getMs(StringBuilder ms) {
        ms.append("ms=");
        ms.append(m_tokens.size());
        for (NotificationToken item : m_tokens) {
            item.getRecord(ms);
        }
    }


    @Override
    protected void getCr(StringBuilder cr) {
        // nothing to do here
    }


    @Override
    public String toString() {
        return "MXitSetNotificationTokensRequest{" +
                super.toString() +
                ", tokens=" + m_tokens +
                '}';
    }
}
