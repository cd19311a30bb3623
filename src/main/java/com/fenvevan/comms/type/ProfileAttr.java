package com.fenvevan.comms.type;

/**
 * Profile attributes
 * 
 */
public interface ProfileAttr
{

    /**
     * A constant's name may differ from its key: DISPLAY_NAME is "fullname" and
     * RELATIONSHIP_STATUS is "relationship". Editing a string changes the key itself, not just a
     * label, so every reader and writer of that attribute sees the new key.
     */
    public static final String PASSWORD = "password";
    public static final String EMAIL = "email";

    public static final String STATUSMSG = "statusmsg";

    public static final String GENDER = "gender";

    /** The publicly displayed name. */
    public static final String DISPLAY_NAME = "fullname";
    public static final String FIRSTNAME = "firstname";
    public static final String LASTNAME = "lastname";

    public static final String TITLE = "title";
    public static final String BIRTH_DATE = "birthdate";
    public static final String RELATIONSHIP_STATUS = "relationship";

    /** Personal stuff */
    public static final String REGISTERED_COUNTRY = "registeredcountry";

    /** Where-abouts */
    public static final String WHEREAMI = "whereami";

    public static final String MOBILE_NUMBER = "mobilenumber";

    public static final String VOIP_ENABLED = "voip";

    public static final String VOIP_DID = "voipdid"; // Voip number to show

    /**
     * The value is kept as text, so readers must parse it to a long.
     */
    public static final String LAST_MODIFIED = "lastmodified"; // long value
    // in String

    public static final String PREV_STATUSMSGS = "prevstatusmsgs";

    public static final String FLAGS = "flags";

    /** The contact was contactable at last check. */
    public static final String IS_REACHABLE = "isreachable";

    /** OTP for external login */
    public static final String OTP = "otp";

    /** Last seen time */
    public static final String LAST_SEEN = "lastseen";
    
    public static final String AVATARID = "avatarid";
    
    public static final String COVERIMAGEID = "coverimageid";
    
    public static final String ABOUTME = "aboutme";

    /** Key for storing the user preference of hiding the mobile number */
    @Deprecated
    public static final String HIDE_NUMBER = "hidenumber";

}
