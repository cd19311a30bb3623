package com.fenvevan.preferences.api;

import android.content.SharedPreferences;

/**
 * Saves each value at once with Editor.apply(), in the background (API 9 and later).
 */
public class CurrentPreferencesEditor extends PreferencesEditor
{
    public CurrentPreferencesEditor(final SharedPreferences.Editor editor)
    {
        super(editor);
    }

    @Override
    public void putString(final String key, final String value)
    {
        editor.putString(key, value).apply();
    }

    @Override
    public void putBoolean(final String key, final boolean value)
    {
        editor.putBoolean(key, value).apply();
    }

    @Override
    public void putInt(final String key, final int value)
    {
        editor.putInt(key, value).apply();
    }

    @Override
    public void putLong(final String key, final long value)
    {
        editor.putLong(key, value).apply();
    }
}
