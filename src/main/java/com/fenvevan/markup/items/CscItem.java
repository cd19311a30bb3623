/*
 * Holds screen customisation settings as a markup item of type 1: behaviour flags and optional
 * lists of custom menus and colors. The item is never rendered, so its text, char sequence and
 * text style are all null.
 */
package com.fenvevan.markup.items;

import android.content.Context;

import com.fenvevan.markup.parser.TextStyle;
import com.fenvevan.markup.utility.AppState;
import com.fenvevan.markup.utility.BehaviourFlags;
import com.fenvevan.markup.utility.CustomColorItem;
import com.fenvevan.markup.utility.CustomMenuItem;

import java.util.ArrayList;

/**
 * Markup items that defines the customisation of the chat or messaging screen.
 */
public class CscItem extends MarkupItem
{

    /**
     * Created with the item, unlike menus and colors, which stay null until assigned.
     */
    public BehaviourFlags behaviour = new BehaviourFlags();

    // custom menus
    public ArrayList<CustomMenuItem> menus;

    // custom colors
    public ArrayList<CustomColorItem> colors;


    @Override
    public int getType()
    {
        return 1;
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
