package com.fenvevan.client.protocol.packet.notification;

public class NotificationToken {

    public static final int NUM_FIELDS = 2;

    private String m_name;
    private String m_value;


    public NotificationToken(String p_name, String p_value) {
        m_name = p_name;
        m_value = p_value;
    }

    public NotificationToken() {
    }

    public void getRecord(StringBuilder ms) {
        ms.append('\u0001').append(m_name);
        ms.append('\u0001').append(m_value);
    }

    public String getName() {
        return m_name;
    }

    public void setName(String p_name) {
        m_name = p_name;
    }

    public String getValue() {
        return m_value;
    }

    public void setValue(String p_value) {
        m_value = p_value;
    }

    @Override
    public String toString() {
        return "NotificationToken{" +
                "m_name='" + m_name + '\'' +
                ", m_value='" + m_value + '\'' +
                '}';
    }
}
