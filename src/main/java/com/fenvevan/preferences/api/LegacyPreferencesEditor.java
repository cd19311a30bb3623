package com.fenvevan.preferences.api;

import android.content.SharedPreferences;

/**
 * Saves each value at once with Editor.commit(), the only save before API 9.
 */
public class LegacyPreferencesEditor extends PreferencesEditor
{
    public LegacyPreferencesEditor(final SharedPreferences.Editor editor)
    {
        super(editor);
    }

    @Override
    public void putString(final String key, final String value)
    {
        editor.putString(key, value).commit();
    }

    @Override
    public void putBoolean(final String key, final boolean value)
    {
        editor.putBoolean(key, value).commit();
    }

    @Override
    public void putInt(final String key, final int value)
    {
        editor.putInt(key, value).commit();
    }

    @Override
    public void putLong(final String key, final long value)
    {
        editor.putLong(key, value).commit();
    }
}
