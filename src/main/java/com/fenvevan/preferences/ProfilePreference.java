/*
 * Profile variant of IconPreference: it binds icons and avatars the same way, but its constructor
 * replaces the layout the superclass set with profile_preference.
 */
package com.fenvevan.preferences;

import android.content.Context;
import android.util.AttributeSet;

import com.fenvevan.R;

public class ProfilePreference extends IconPreference
{
    public ProfilePreference(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        setLayoutResource(R.layout.profile_preference);
    }

    public ProfilePreference(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
}
