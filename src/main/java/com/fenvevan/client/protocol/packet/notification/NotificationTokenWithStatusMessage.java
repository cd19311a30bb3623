package com.fenvevan.client.protocol.packet.notification;

public class NotificationTokenWithStatusMessage extends NotificationTokenWithStatus {

    public static final int NUM_FIELDS = 4;

    private String m_statusMessage;


    public NotificationTokenWithStatusMessage(String p_name, String p_value, int p_status, String p_statusMessage) {
        super(p_name, p_value, p_status);
        m_statusMessage = p_statusMessage;
    }

    public NotificationTokenWithStatusMessage() {
    }

    public String getStatusMessage() {
        return m_statusMessage;
    }

    public void setStatusMessage(String p_statusMessage) {
        m_statusMessage = p_statusMessage;
    }


    @Override
    public void getRecord(StringBuilder ms) {
        super.getRecord(ms);
        ms.append('\u0001').append(m_statusMessage);
    }

    @Override
    public String toString() {
        return "NotificationTokenWithStatusMessage{" +
                "m_name='" + getName() + '\'' +
                ", m_value='" + getValue() + '\'' +
                "m_status=" + getStatus() +
                "m_statusMessage='" + m_statusMessage + '\'' +
                "} ";
    }
}
