package com.fenvevan.preferences.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.fenvevan.preferences.Preferences;

/**
 * Wraps a SharedPreferences.Editor. The factories choose the subclass from the running API level.
 */
public abstract class PreferencesEditor
{
    // Instance
    protected SharedPreferences.Editor editor;

    public static PreferencesEditor createDefault(final Context context)
    {
        return create(context, true);
    }
    
    public static PreferencesEditor create(final Context context)
    {
        return create(context, false);
    }
    
    /**
     * Returns null when Preferences.create yields null, for example when context is null.
     */
    private static PreferencesEditor create(final Context context, final boolean isDefault)
    {
        SharedPreferences prefs = Preferences.create(context);
        
        // Splits at API 9 (Gingerbread), the level that added SharedPreferences.Editor.apply().
        return (prefs == null) ? null :
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ?
                        new CurrentPreferencesEditor(prefs.edit()) :
                        new LegacyPreferencesEditor(prefs.edit());
    }

    /**
     * Every factory call passes in a fresh editor from prefs.edit().
     */
    public PreferencesEditor(final SharedPreferences.Editor editor)
    {
        this.editor = editor;
    }

    /**
     * Saves a string value to the preferences, under the specified key.
     * 
     * @param key The key which will be used to retrieve the string value.
     * @param value The string value to save to the preferences.
     */
    public abstract void putString(final String key, final String value);

    /**
     * Saves a boolean value to the preferences, under the specified key.
     * 
     * @param key The key which will be used to retrieve the boolean value.
     * @param value The boolean value to save to the preferences.
     */
    public abstract void putBoolean(final String key, final boolean value);
    
    /**
     * Saves an int value to the preferences, under the specified key.
     * 
     * @param key The key which will be used to retrieve the int value.
     * @param value The int value to save to the preferences.
     */
    public abstract void putInt(final String key, final int value);
    
    /**
     * Saves a long value to the preferences, under the specified key.
     * 
     * @param key The key which will be used to retrieve the long value.
     * @param value The long value to save to the preferences.
     */
    public abstract void putLong(final String key, final long value);
}
