/*
 * A link inside markup text that opens its text as a URI and sends a reply when that fails. In
 * spannable form displaymsg gets a ClickableSpan and a colour span; a tap tries ACTION_VIEW on
 * displaymsg and, on any Throwable, calls execute, which sends a response built from replyMsg. The
 * parcel holds the parent's fields followed by replyMsg, and the Parcel constructor and
 * writeToParcel must keep that order.
 */
package com.fenvevan.markup.items;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.fenvevan.R;
import com.fenvevan.markup.parser.TextStyle;
import com.fenvevan.markup.utility.AppState;

public class LinkItem extends CommandItem {
    private String replyMsg = "";

    public LinkItem(Parcel src) {
        super.readFromParcel(src);
        replyMsg = src.readString();
    }

    public LinkItem() {
    }

    @Override
    public void execute(Context context, AppState appState) {
        // Without app state no reply can be sent, so the method returns before the parent execute
        // runs.
        if (appState == null) {
            return;
        }

        super.execute(context, appState);
        String resp = createResponse(replyMsg, 0);
        sendMessage(context, resp, appState);
    }

    @Override
    protected String getTypeName() {
        return "reply";
    }

    @Override
    public boolean isCommandItem() {
        return true;
    }

    @Override
    public int getType() {
        return TYPE_LINK;
    }

    @Override
    public CharSequence getCharSequence(Context context, boolean spannable, final AppState appState) {
        if (spannable) {
            // The anonymous span below refers to this final copy of the context.
            final Context ctx = context;
            int colorcode = context.getResources().getColor(R.color.mxitLinkLight);
            SpannableStringBuilder ss = new SpannableStringBuilder();
            ss.append(displaymsg);
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                        i.setData(Uri.parse(displaymsg));
                        ctx.startActivity(i);
                    }
                    catch (Throwable e) {
                        // Catching Throwable means any failure to launch, such as no activity for
                        // the URI, results in sending the reply instead.
                        execute(ctx, appState);
                    }
                }
            }, 0, displaymsg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Set link color from resources;
            ss.setSpan(new ForegroundColorSpan(colorcode), 0, displaymsg.length(),
                       Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ss;
        }
        else {
            // The plain form puts a space on each side, so "abc" becomes " abc ".
            String linkMsg = " " + displaymsg + " ";
            return linkMsg;
        }
    }

    @Override
    public TextStyle getTextState(int linkColour) {
        TextStyle linkTextStyle = new TextStyle();
        // Only the colour is set; the other style fields keep their TextStyle defaults.
        linkTextStyle.color = linkColour;
        return linkTextStyle;
    }

    public String getReplyMsg() {
        return replyMsg;
    }

    public void setReplyMsg(String replyMsg) {
        this.replyMsg = replyMsg;
    }

    /**
     * MarkupItems uses this creator to rebuild TYPE_LINK entries from a parcel.
     */
    public static final Parcelable.Creator<LinkItem> CREATOR =
            new Parcelable.Creator<LinkItem>() {
                public LinkItem createFromParcel(Parcel pc) {
                    return new LinkItem(pc);
                }

                public LinkItem[] newArray(int size) {
                    return new LinkItem[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent fields are written first, matching the order that the Parcel constructor
        // reads them.
        super.writeToParcel(dest, flags);
        dest.writeString(replyMsg);
    }
}
