package com.fenvevan.client.protocol.packet.notification;

public class NotificationTokenWithStatus extends NotificationToken {

    public static final int NUM_FIELDS = 3;

    private int m_status;


    public NotificationTokenWithStatus(String p_name, String p_value, int p_status) {
        super(p_name, p_value);
        m_status = p_status;
    }

    public NotificationTokenWithStatus() {
    }

    public int getStatus() {
        return m_status;
    }

    public void setStatus(short p_status) {
        m_status = p_status;
    }

    @Override
    public void getRecord(StringBuilder ms) {
        super.getRecord(ms);
        ms.append('\u0001').append(m_status);
    }

    @Override
    public String toString() {
        return "NotificationTokenWithStatus{" +
                "m_name='" + getName() + '\'' +
                ", m_value='" + getValue() + '\'' +
                "m_status=" + getStatus() +
                '}';
    }
}
