package com.fenvevan.client.protocol.types;

/**
 * Defines the profile attribute names.
 * 
 */
public interface ProfileAttr {
    /**
     * Text field describing the user
     */
    final String ABOUTME = "aboutme";
    /**
     * Id of users avatar to appear in contact list
     */
    final String AVATARID = "avatarid";
    /**
     * CCYY-MM-DD
     */
    final String BIRTH_DATE = "birthdate";
    /**
     * User defined image that displays in the users cover art on the profile.
     */
    final String COVERIMAGEID = "coverimageid";
    /**
     * The user's formatted display name
     */
    final String DISPLAY_NAME = "fullname";
    /**
     * Validated email address
     */
    final String EMAIL = "email";
    /**
     * The user's first name
     */
    final String FIRSTNAME = "firstname";
    /**
     * Profile regional settings (flag bits)
     */
    final String FLAGS = "flags";
    /**
     * M or F
     */
    final String GENDER = "gender";
    /**
     * Returns whether users phone number is hidden or visible
     */
    @Deprecated
    final String HIDE_NUMBER = "hidenumber";
    /**
     * Whether the user is reachable
     */
    final String IS_REACHABLE = "isreachable";
    /**
     * The user's last name
     */
    final String LASTNAME = "lastname";
    /**
     * CCYY-MM-DD HH:MM (in UTC 0 offset)
     */
    final String LAST_MODIFIED = "lastmodified";
    /**
     * CCYY-MM-DD HH:MM (in UTC 0 offset)
     */
    final String LAST_SEEN = "lastseen";
    /**
     * Mobile number
     */
    final String MOBILE_NUMBER = "mobilenumber";
    /**
     * Previous users status messages
     */
    final String PREV_STATUSMSGS = "prevstatusmsgs";
    /**
     * User's registration country
     */
    final String REGISTERED_COUNTRY = "registeredcountry";
    /**
     * The user's relationship status
     */
    final String RELATIONSHIP_STATUS = "relationship";
    /**
     * Users custom display status message
     */
    final String STATUSMSG = "statusmsg";
    /**
     * Profile Title
     */
    final String TITLE = "title";
    /**
     * Profile geo location setting.
     */
    final String WHEREAMI = "whereami";

}
