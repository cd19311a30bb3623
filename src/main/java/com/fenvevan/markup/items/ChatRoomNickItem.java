/*
 * Represents a chat-room nickname as a text item of type 14. It defines the markers and pattern
 * that split a "<nick>" line from the message after it, and a Parcelable creator that rebuilds the
 * item through the TextItem parcel constructor.
 */
package com.fenvevan.markup.items;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

/**
 * A markup item that represents a nickname in a chat room.
 */
public class ChatRoomNickItem extends TextItem
{

    public static final String START_MARKER = "<";

    public static final String END_MARKER = ">\n";

    /**
     * For "<bob>\nhi", group 1 is "bob" and group 2 is "hi". Without DOTALL, "." does not match
     * line terminators, so neither group runs past a line break.
     */
    public static final Pattern PATTERN = Pattern.compile(START_MARKER + "(.*)" + END_MARKER + "(.*)");

    /**
     * Three characters: one for "<" plus two for ">" and its newline.
     */
    public static final int MARKERS_LEN = START_MARKER.length() + END_MARKER.length();


    public ChatRoomNickItem(String text)
    {
        setText(text);
    }


    @Override
    public int getType()
    {
        return 14;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<ChatRoomNickItem> CREATOR = new Parcelable.Creator<ChatRoomNickItem>() {
        @Override
        public ChatRoomNickItem createFromParcel(Parcel pc)
        {
            return new ChatRoomNickItem(pc);
        }


        @Override
        public ChatRoomNickItem[] newArray(int size)
        {
            return new ChatRoomNickItem[size];
        }
    };


    public ChatRoomNickItem(Parcel pc)
    {
        super(pc);
    }


}
