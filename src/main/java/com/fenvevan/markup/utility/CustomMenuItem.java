/*
 * Base for menu entries: it holds display text that can be changed, offers no icon unless a
 * subclass overrides getIcon, and leaves selection handling to subclasses.
 */
package com.fenvevan.markup.utility;

import android.graphics.drawable.Drawable;

public abstract class CustomMenuItem
{
    private String text;

    public CustomMenuItem(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    public Drawable getIcon()
    {
        return null;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public abstract void onItemSelected(AppControl appControl);
}
