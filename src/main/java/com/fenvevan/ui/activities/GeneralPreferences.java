/*
 * Shows the general settings screen backed by the GENERAL_PREFS shared preferences file and
 * reports its start and stop to analytics. The chat font size is handled apart from the XML
 * preferences: its list is seeded from getChatFontSize and each change is written by
 * setChatFontSize under chatFontSizeNew, not the list's own key. Both helpers are public and
 * static, so other screens can read or set the size.
 */
package com.fenvevan.ui.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;

import com.fenvevan.R;
import com.fenvevan.analytics.AnalyticsUtils;
import com.fenvevan.preferences.api.PreferencesEditor;
import com.fenvevan.util.InflaterUtils;

public class GeneralPreferences extends PreferenceActivity {

    public static final String PREFERENCE_NAME = "GENERAL_PREFS";

    public static final String LOCATION_SHARE_KEY = "pref_share_location";
    public static final String ANALYTICS_KEY_BACKEND = "pref_analytics_backend";
    public static final String ANALYTICS_KEY = "pref_analytics";
    public static final String BLUR_KEY = "pref_backdrop_blur";
    public static final String ENTER_SEND_KEY = "pref_send_enter";
    public static final String CHAT_FONT_SIZE_KEY = "pref_chat_font_size";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater.from(this).setFactory(InflaterUtils.getTextViewFactory());

        // Must precede addPreferencesFromResource so the XML preferences read and write
        // GENERAL_PREFS rather than the default file.
        getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);
        //noinspection deprecation
        addPreferencesFromResource(R.xml.preferences_general);
        ListPreference chatFontSize = (ListPreference) findPreference(CHAT_FONT_SIZE_KEY);
        chatFontSize.setValue(String.valueOf(getChatFontSize(this)));
        chatFontSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // ListPreference values are Strings, so the choice is parsed before storing;
                // returning true also lets the list persist its own key.
                setChatFontSize(GeneralPreferences.this, Integer.parseInt((String) newValue));
                return true;
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsUtils.activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtils.activityStop(this);
        // Runs on each stop, after the user may have changed the analytics settings on this
        // screen.
        AnalyticsUtils.setOptOut(this);
    }

    public static int getChatFontSize(Context context){

        // Valid range is 11 to 23 with 16 as default; a stored 30 returns 16, while 14 is returned
        // as is since only the bounds are checked.
        int[] defaultChatFontSizes = {11, 16, 23};
        int chatfontsize = defaultChatFontSizes[1];

        // Same file name as PREFERENCE_NAME.
        SharedPreferences settings = context.getSharedPreferences("GENERAL_PREFS", MODE_PRIVATE);
        if(settings != null){
            chatfontsize = settings.getInt("chatFontSizeNew",defaultChatFontSizes[1]);
        }

        // Fall back to the middle size when the stored value is out of range
        return (chatfontsize >= defaultChatFontSizes[0] && chatfontsize <= defaultChatFontSizes[2]) ? chatfontsize : defaultChatFontSizes[1];
    }

    public static void setChatFontSize(Context context, int value){
        if(context != null) {
            context.getSharedPreferences("GENERAL_PREFS", MODE_PRIVATE);
            PreferencesEditor editor = PreferencesEditor.create(context);
            // Written without a range check; getChatFontSize falls back to 16 on read for
            // out-of-range values.
            if(editor != null)
                editor.putInt("chatFontSizeNew", value);
        }
    }
}
