/*
 * A command item that sends the SMS text msg to dest and then replies. execute does nothing once
 * hasExecuted is true; otherwise it runs the parent's execute, sends the SMS only when the device
 * reports telephony, and then sends an empty response. getTextState returns a link-coloured style
 * before execution and a fixed grey style after. The parcel holds the parent's fields, then dest,
 * then msg.
 */
package com.fenvevan.markup.items;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvevan.markup.parser.TextStyle;
import com.fenvevan.markup.utility.AppState;
import com.fenvevan.util.SmsUtils;

public class SendSmsItem extends CommandItem implements Parcelable {
    public String dest = "";

    public String msg = "";

    @Override
    public boolean isCommandItem() {
        return true;
    }

    public SendSmsItem(Parcel src) {
        super.readFromParcel(src);
        dest = src.readString();
        msg = src.readString();
    }

    public SendSmsItem() {
        super();
    }

    @Override
    public int getType() {
        return TYPE_SENDSMS;
    }

    @Override
    public void execute(Context context, AppState appState) {
        // Once hasExecuted reports true, further taps send nothing more.
        if (hasExecuted()) {
            return;
        }
        super.execute(context, appState);

        PackageManager pM = context.getPackageManager();
        // Without telephony neither the SMS nor the response is sent, although the parent execute
        // has already run.
        boolean hasSMS = pM.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        if (hasSMS) {
            SmsUtils.sendTextMessage(context, dest, msg, true);
            String resp = createResponse("", 0);
            sendMessage(context, resp, appState);
        }
    }

    @Override
    protected String getTypeName() {
        return "sendsms";
    }

    @Override
    public CharSequence getCharSequence(Context context, boolean spannable, AppState appState) {
        return null;
    }

    @Override
    public TextStyle getTextState(int linkColour) {
        TextStyle btnTextStyleSent = new TextStyle();
        TextStyle btnTextStyle = new TextStyle();

        btnTextStyle.color = linkColour;
        btnTextStyle.isBold = true;
        btnTextStyle.isUnderLine = true;

        // An opaque dark grey marks a button that has already been used.
        btnTextStyleSent.color = 0xFF4F4F4F;
        btnTextStyleSent.isBold = true;
        btnTextStyleSent.isUnderLine = false;

        // Before execution the style is link colour, bold and underlined; after execution it is
        // grey, bold and not underlined.
        return (!hasExecuted()) ? btnTextStyle : btnTextStyleSent;
    }

    public static final Parcelable.Creator<SendSmsItem> CREATOR
                    = new Parcelable.Creator<SendSmsItem>() {
        public SendSmsItem createFromParcel(Parcel pc) {
            return new SendSmsItem(pc);
        }

        public SendSmsItem[] newArray(int size) {
            return new SendSmsItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel pc, int flags) {
        super.writeToParcel(pc, flags);
        pc.writeString(dest);
        pc.writeString(msg);
    }

    @Override
    public boolean isAuto() {
        return false;
    }
}
