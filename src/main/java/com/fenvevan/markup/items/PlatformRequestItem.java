/*
 * A command item that opens its destination with an Android VIEW intent and then sends a reply.
 * execute runs the parent's execute, removes markup escaping from dest, starts the activity in a
 * new task, and sends an empty response whether or not any app could handle the URL. It shows no
 * text; the parcel holds the parent's fields followed by dest.
 */
package com.fenvevan.markup.items;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvevan.markup.parser.MarkupParser;
import com.fenvevan.markup.parser.TextStyle;
import com.fenvevan.markup.utility.AppState;

public class PlatformRequestItem extends CommandItem implements Parcelable {
    public String dest = "";

    @Override
    public boolean isCommandItem() {
        return true;
    }

    public PlatformRequestItem(Parcel src) {
        super.readFromParcel(src);
        dest = src.readString();
    }

    public PlatformRequestItem() {}

    @Override
    public int getType() {
        return TYPE_PLATFORMREQUEST;
    }

    @Override
    public void execute(Context context, AppState appState) {
        super.execute(context, appState);

        // dest holds the escaped text as parsed; the intent is given the unescaped form.
        String url = MarkupParser.removeEscapingFromReplyMsg(dest);

        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that may
            // not be an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        catch (ActivityNotFoundException ex) {
            // No app handles the URL; the response is still sent
        }

        // The response carries an empty message and is sent even after ActivityNotFoundException.
        String resp = createResponse("", 0);
        sendMessage(context, resp, appState);
    }

    @Override
    protected String getTypeName() {
        return "platreq";
    }

    @Override
    public CharSequence getCharSequence(Context context, boolean spannable, AppState appState) {
        return null;
    }

    @Override
    public TextStyle getTextState(int linkColour) {
        // Only the colour is set, unlike SendSmsItem, which also sets bold and underline.
        TextStyle btnTextStyleSent = new TextStyle();

        btnTextStyleSent.color = linkColour;
        return btnTextStyleSent;
    }

    public static final Parcelable.Creator<PlatformRequestItem> CREATOR
                    = new Parcelable.Creator<PlatformRequestItem>() {
        public PlatformRequestItem createFromParcel(Parcel pc) {
            return new PlatformRequestItem(pc);
        }

        public PlatformRequestItem[] newArray(int size) {
            return new PlatformRequestItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel pc, int flags) {
        super.writeToParcel(pc, flags);
        pc.writeString(dest);
    }
}
