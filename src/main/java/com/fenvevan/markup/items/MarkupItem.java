/*
 * Base type for every parsed markup item. Each subclass returns a TYPE_ code and supplies its
 * text, its style and its displayed form. By default an item is renderable, is not a command, has
 * no clean text and appends nothing to a builder, so subclasses override only what differs.
 */
package com.fenvevan.markup.items;

import android.content.Context;

import com.fenvevan.markup.builder.MarkupBuilder;
import com.fenvevan.markup.parser.TextStyle;
import com.fenvevan.markup.utility.AppState;

import java.io.Serializable;

public abstract class MarkupItem implements Serializable {

    /**
     * MarkupItems writes these codes into every parcelled entry and uses them to choose how to
     * read each one back, so changing a value changes how stored bytes are decoded.
     */
    public static final int TYPE_CSC = 1;
    public static final int TYPE_CSI = 2;
    public static final int TYPE_EMOTICON = 3;
    public static final int TYPE_IMAGE = 4;
    public static final int TYPE_IMAGESTRIP = 5;
    public static final int TYPE_LINK = 6;
    public static final int TYPE_PLATFORMREQUEST = 7;
    public static final int TYPE_SENDSMS = 8;
    public static final int TYPE_TABLE = 9;
    public static final int TYPE_TEXT = 10;
    public static final int TYPE_VIBE = 11;
    public static final int TYPE_HTTP = 12;
    public static final int TYPE_YOUTUBE = 13;
    public static final int TYPE_CHAT_ROOM_NICK = 14;

    public abstract int getType();

    public abstract CharSequence getCharSequence(Context context, boolean spannable, AppState appState);

    public abstract String getText();

    public abstract TextStyle getTextState(int linkColour);

    public void append(MarkupBuilder mbuilder) {}

    public boolean isRenderable() {
        return true;
    }

    public String getCleanText() {
        return null;
    }

    public boolean isCommandItem() {
        return false;
    }
}
