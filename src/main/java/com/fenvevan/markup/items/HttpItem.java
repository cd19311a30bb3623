/*
 * Wraps a web address as a markup item of type 12. The stored URI serves as both its text and
 * clean text, and as a char sequence covered by a URLSpan.
 */
package com.fenvevan.markup.items;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.URLSpan;

import com.fenvevan.markup.parser.TextStyle;
import com.fenvevan.markup.utility.AppState;

import java.util.regex.Pattern;

public class HttpItem extends MarkupItem
{

    private String uri;

    public static final Pattern PATTERN = Pattern.compile("^http[s]?://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");


    @Override
    public int getType()
    {
        return 12;
    }


    @Override
    public TextStyle getTextState(int intDefaultLinkColour)
    {
        return null;
    }


    public void setUri(String uri)
    {
        this.uri = uri;
    }


    @Override
    public String getText()
    {
        return this.uri;
    }


    @Override
    public String getCleanText()
    {
        return this.uri;
    }


    @Override
    public CharSequence getCharSequence(Context context, boolean showSmallEmoticon, AppState appState)
    {
        SpannableString ss = SpannableString.valueOf(uri);
        // Flags 0 and the full length are used, so the URI must be non-null when this is called.
        ss.setSpan(new URLSpan(uri), 0, uri.length(), 0);
        return ss;
    }
}
