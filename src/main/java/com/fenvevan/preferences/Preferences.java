package com.fenvevan.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvevan.preferences.api.PreferencesEditor;

/**
 * Simple utility class used to get the preferences.
 * 
 */

public class Preferences
{
    // Keys
    public static final String SMS_INVITE_MSG_KEY = "pref_sms_invite_msg_key";
    public static final String VOIP_ENABLED_KEY   = "pref_voip_enabled_key";
    public static final String EMBEDID_KEY        = "pref_embedid";
    public static final String REPORT_ABUSE_URL_KEY = "pref_report_abuse_url";

    public static SharedPreferences create(final Context context)
    {
        // Stays null when context is null. Each getter maps null to its own default.
        SharedPreferences prefs = null;
        
        if (context != null)
        {
            Context appContext = context.getApplicationContext();
            // Uses the given context when there is no application context.
            appContext = (appContext == null) ? context : appContext;
            // All keys in this class share this one file.
            final String name = "GENERAL_PREFS";
            prefs = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
            if (prefs == null)
            {
                prefs = create(appContext);
            }
        }
        return prefs;
    }

    /**
     * Saves the user's SMS invite message.
     * 
     * @param smsInviteMessage The SMS invite message to save.
     */
    public static void setSmsInviteMessage(final Context context, final String smsInviteMessage)
    {
        // With no context the editor is null and the value is dropped without error.
        PreferencesEditor pe = PreferencesEditor.create(context);
        if (pe != null)
        {
            pe.putString(SMS_INVITE_MSG_KEY, smsInviteMessage);
        }
    }

    /**
     * Retrieves the user's SMS invite message.
     * 
     * @return The SMS invite message.
     */
    public static String getSmsInviteMessage(final Context context)
    {
        SharedPreferences sp = create(context);
        // Null with no context, but "" when the key was never set.
        return (sp == null) ? null : sp.getString(SMS_INVITE_MSG_KEY, "");
    }

    /**
     * Saves the user's VoIP preference. True if the user has configured their VoIP settings to enable VoIP conversations; false if VoIP is disabled.
     * 
     * @param voipEnabled Whether VoIP conversations are enabled or not.
     */
    public static void setVoipEnabled(final Context context, final boolean voipEnabled)
    {
        PreferencesEditor pe = PreferencesEditor.create(context);
        if (pe != null)
        {
            pe.putBoolean(VOIP_ENABLED_KEY, voipEnabled);
        }
    }

    /**
     * Retrieves whether the user has enabled VoIP or not.
     * 
     * @param context The activity context which is passed to the shared preferences.
     * @return True if the user has VoIP enabled; false if the user has VoIP disabled.
     */
    public static boolean isVoipEnabled(final Context context)
    {
        SharedPreferences sp = create(context);
        // VoIP counts as enabled both when unset and when there is no context.
        return (sp == null) ? true : sp.getBoolean(VOIP_ENABLED_KEY, true);
    }
    
    /**
     * Saves the user's Embed ID preference in the shared preference file.
     *
     * @param embeddingId The Embed ID as a String
     * @param context The activity context which is passed to the shared preferences.
     */
    public static void setEmbedid(final Context context, final String embeddingId)
    {
        // With a null context nothing is written.
        if (context != null)
        {
            PreferencesEditor pe = PreferencesEditor.createDefault(context);
            if (pe != null)
            {
                pe.putString(EMBEDID_KEY, embeddingId);
            }
        }
    }
    
    /**
     * Retrieves the stored Embed ID if it has already been set.
     *
     * @param context The activity context which is passed to the shared preferences.
     * @return a String value of the Embed id if one has been set, else an empty String.
     */
    public static String getEmbedid(final Context context)
    {
        SharedPreferences sp = create(context);
        // "" both when unset and with no context, so callers cannot tell the two apart.
        return (sp == null) ? "" : sp.getString(EMBEDID_KEY, "");
    }

    /**
     * Saves the address of the report-abuse service, as the activation configuration gives it.
     */
    public static void setReportAbuseUrl(final Context context, final String url)
    {
        PreferencesEditor pe = PreferencesEditor.create(context);
        if (pe != null)
        {
            pe.putString(REPORT_ABUSE_URL_KEY, url);
        }
    }

    /**
     * @return the address of the report-abuse service, or "" before the activation configuration gave one.
     */
    public static String getReportAbuseUrl(final Context context)
    {
        SharedPreferences sp = create(context);
        return (sp == null) ? "" : sp.getString(REPORT_ABUSE_URL_KEY, "");
    }
}
