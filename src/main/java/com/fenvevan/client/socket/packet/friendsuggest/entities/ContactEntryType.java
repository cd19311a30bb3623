package com.fenvevan.client.socket.packet.friendsuggest.entities;

/**
 * This interface defines the type of source of the contact's entry.
 * 
 **/
public interface ContactEntryType {
    /**
     * Its a telephone number. eg: Mobile, Work, Home etc
     */
    public static final int PHONE_NUMBER = 0x1;
    /**
     * Some type of email address. eg: work, home etc
     */
    public static final int EMAIL = 0x2;
    /**
     * Its a BBM PPID identifier
     */
    public static final int BBMPPID = 0x3;
    /**
     * Its a facebook user id
     */
    public static final int FACEBOOK_USERID = 0x4;
    /**
     * Its a twitter user id
     */
    public static final int TWITTER_USERID = 0x5;
    /**
     * Its a google plus user id
     */
    public static final int GOOGLE_PLUS_USER_ID = 0x6;
}
