/*
 * Response to command 67, the code that MXitSetNotificationTokensRequest uses. It returns a status
 * and a status message for each token it was sent. addToken collects the entries, and getRecords
 * writes their count followed by the four fields of each token.
 */
package com.fenvevan.client.protocol.packet.notification;

import com.fenvevan.client.protocol.packet.MXitResponse;

import java.util.ArrayList;
import java.util.List;

public class MXitSetNotificationTokensResponse extends MXitResponse {

    /**
     * getTokens exposes this same list, so the caller's edits change the written record.
     */
    private List<NotificationTokenWithStatusMessage> m_tokens = new ArrayList<NotificationTokenWithStatusMessage>();

    /**
     * @param version
     *            the protocol version.
     * @param seqNo
     *            the sequence number
     */
    public MXitSetNotificationTokensResponse(int version, int seqNo) {
        super(version, seqNo, 67);
    }


    public MXitSetNotificationTokensResponse(int version, int seqNo, int errorCode, String errorMsg) {
        // Passes the error code and message on to the base response. Tokens can still be added
        // afterwards.
        super(version, seqNo, 67, errorCode, errorMsg);
    }


    @Override
    protected void getRecords(StringBuilder rec) {
        // For example, a single token (a, b, 1, done) gives 1, 0x01 a, 0x01 b, 0x01 1, 0x01 done.
        rec.append(m_tokens.size());
        for (NotificationTokenWithStatusMessage item : m_tokens) {
            item.getRecord(rec);
        }
    }


    public final void addToken(String name, String value, int status, String statusMessage) {
        m_tokens.add(new NotificationTokenWithStatusMessage(name, value, status, statusMessage));
    }


    public final List<NotificationTokenWithStatusMessage> getTokens() {
        return m_tokens;
    }


    @Override
    public String toString() {
        return "MXitSetNotificationTokensResponse{" +
                super.toString() +
                ", tokens=" + m_tokens +
                '}';
    }
}
