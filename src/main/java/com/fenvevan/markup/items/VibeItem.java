package com.fenvevan.markup.items;

import android.content.Context;
import android.text.TextUtils;

import com.fenvevan.markup.parser.TextStyle;
import com.fenvevan.markup.utility.AppState;

/**
 * The VibeItem class is a simple way of storing information raw information on the vibe via it's vibeId
 */
public class VibeItem extends MarkupItem
{
    public String vibeId = "";

    public VibeItem()
    {

    }

    @Override
    public int getType()
    {
        return 11;
    }

    @Override
    public CharSequence getCharSequence(Context context, boolean forChat, AppState appState)
    {
        // Null when there is no vibe id; otherwise an empty, non-null sequence that adds no
        // visible text.
        return TextUtils.isEmpty(this.vibeId) ? null : "";
    }

    /**
     * Get the vibe id of this markupItem
     */
    @Override
    public String getText()
    {
        return this.vibeId;
    }

    /**
     * @param linkColorInt determines the color of the link text
     * @return TextState holding the formatting of the getText() call
     */
    @Override
    public TextStyle getTextState(int linkColorInt)
    {
        // A fresh default style on every call.
        return new TextStyle();
    }
}
