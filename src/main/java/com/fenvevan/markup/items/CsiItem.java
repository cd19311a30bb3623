/*
 * A markup item of type 2 that is never rendered; its text, char sequence and text style are all
 * null, so it carries nothing beyond its type.
 */
package com.fenvevan.markup.items;

import android.content.Context;

import com.fenvevan.markup.parser.TextStyle;
import com.fenvevan.markup.utility.AppState;

/**
 * A markup item that is not rendered and carries no text.
 */
public class CsiItem extends MarkupItem
{

    @Override
    public int getType()
    {
        return 2;
    }


    @Override
    public boolean isRenderable()
    {
        return false;
    }


    @Override
    public CharSequence getCharSequence(Context context, boolean showSmallEmoticon, AppState appState)
    {
        return null;
    }


    @Override
    public String getText()
    {
        return null;
    }

    @Override
    public TextStyle getTextState(int intDefaultLinkColour)
    {
        return null;
    }

}
