/*
 * Bundles bold, italic, underline, a font size offset and a colour into one value that can be
 * copied field by field, compared, and sent through an Android Parcel. copyFrom, isEquivalentTo
 * and the Parcel pair each handle the same five fields, so a new attribute has to be added to all
 * four of them.
 */
package com.fenvevan.markup.parser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the text formatting attributes together so they can be copied and compared as one.
 */
public class TextStyle implements android.os.Parcelable {
    public int color;

    public boolean isBold = false;

    public boolean isItalic = false;

    public boolean isUnderLine = false;

    public int fontSizeOffset = 0;

    public void copyFrom(TextStyle textStyle) {
        isBold = textStyle.isBold;
        isItalic = textStyle.isItalic;
        isUnderLine = textStyle.isUnderLine;
        fontSizeOffset = textStyle.fontSizeOffset;
        color = textStyle.color;
    }

    public int getColourCodeAsInt() {
        return color;
    }

    public boolean isEquivalentTo(TextStyle other) {
        return isBold == other.isBold && isItalic == other.isItalic && isUnderLine == other.isUnderLine
                && fontSizeOffset == other.fontSizeOffset && color == other.color;
    }

    public static final Parcelable.Creator<TextStyle> CREATOR = new Parcelable.Creator<TextStyle>() {
        public TextStyle createFromParcel(Parcel pc) {
            return new TextStyle(pc);
        }

        public TextStyle[] newArray(int size) {
            return new TextStyle[size];
        }
    };

    public TextStyle() {
    }

    /**
     * Reads in the exact order writeToParcel writes: three flag bytes, then fontSizeOffset, then
     * color. Any byte other than 1 reads as false.
     */
    public TextStyle(Parcel pc) {
        isBold = pc.readByte() == 1;
        isItalic = pc.readByte() == 1;
        isUnderLine = pc.readByte() == 1;
        fontSizeOffset = pc.readInt();
        color = pc.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outParcel, int flags) {
        // Each boolean goes out as one byte, 1 for true and 0 for false.
        outParcel.writeByte(isBold ? (byte) 1 : (byte) 0);
        outParcel.writeByte(isItalic ? (byte) 1 : (byte) 0);
        outParcel.writeByte(isUnderLine ? (byte) 1 : (byte) 0);
        outParcel.writeInt(fontSizeOffset);
        outParcel.writeInt(color);
    }
}
