/*
 * Response to command 66, the code that MXitGetNotificationTokensRequest sends. It carries a name,
 * value and status for each token, with no status message. getRecords writes the number of tokens
 * and then the three fields of each token.
 */
package com.fenvevan.client.protocol.packet.notification;

import com.fenvevan.client.protocol.packet.MXitResponse;

import java.util.ArrayList;
import java.util.List;

public class MXitGetNotificationTokensResponse extends MXitResponse {

    /**
     * Tokens are kept in the order they were added. getTokens returns this list directly, so
     * outside changes appear in the record.
     */
    private List<NotificationTokenWithStatus> m_tokens = new ArrayList<NotificationTokenWithStatus>();

    /**
     * @param version
     *            the protocol version.
     * @param seqNo
     *            the sequence number
     */
    public MXitGetNotificationTokensResponse(int version, int seqNo) {
        super(version, seqNo, 66);
    }


    public MXitGetNotificationTokensResponse(int version, int seqNo, int errorCode, String errorMsg) {
        super(version, seqNo, 66, errorCode, errorMsg);
    }


    @Override
    protected void getRecords(StringBuilder rec) {
        // For example, one token (a, b, 2) gives 1, 0x01 a, 0x01 b, 0x01 2, with no separator
        // before the count.
        rec.append(m_tokens.size());
        for (NotificationTokenWithStatus item : m_tokens) {
            item.getRecord(rec);
        }
    }


    public final void addToken(String name, String value, int status) {
        m_tokens.add(new NotificationTokenWithStatus(name, value, status));
    }


    public final List<NotificationTokenWithStatus> getTokens() {
        return m_tokens;
    }


    @Override
    public String toString() {
        return "MXitGetNotificationTokensResponse{" +
                super.toString() +
                ", tokens=" + m_tokens +
                '}';
    }
}
