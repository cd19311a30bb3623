/*
 * String names of configuration keys, kept in one place so every lookup shares one spelling. The
 * keys mix lowercase and camelCase forms, so each lookup must match the exact case.
 */
package com.fenvevan.client.http;

public class ConfigurationKey {

	public final static String ResUrl = "resurl";
	
	public final static String DotBotUrl = "dotbotUrl";
	
	public final static String VoipUrl = "voipUrl";

	public final static String CarouselUrl = "carouselUrl";
	
    /**
     * The verification keys are all lowercase, unlike the camelCase URL keys above.
     */
    public final static String VerificationUrl = "verifyurl";

    public final static String VerifyStrict = "verifystrict";

    public final static String VerifyTimeout = "verifytimeout";

    public final static String VerifyEnabled = "verifyenabled";
    
    public final static String ReportAbuseUrl = "reportabuseUrl";
    
    public final static String MinAge = "minage";
    
    /**
     * Port number to use for verification over SMS.
     */
    public final static String SmsPort = "smsport";
}
