package com.fenvevan.markup.items;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.fenvevan.markup.core.PaintApplicator;
import com.fenvevan.markup.parser.TextStyle;
import com.fenvevan.markup.utility.AppState;
import com.fenvevan.ui.activities.GeneralPreferences;

/**
 * @Category <p> TextItem is a subclass of {@link com.fenvevan.markup.items.MarkupItem} created to provide a container for
 * simple text data.
 * </p>
 * @see MarkupItem
 */
public class TextItem extends MarkupItem implements Parcelable
{
    public TextStyle style = new TextStyle();
    private String text = "";

    public TextItem()
    {

    }

    public TextItem(Parcel pc)
    {
        // Read order must match writeToParcel: style first, then text.
        this.style = pc.readParcelable(TextStyle.class.getClassLoader());
        this.text = pc.readString();
    }

    @Override
    public int getType()
    {
        return 10;
    }

    @Override
    public String getCleanText()
    {
        return this.getText();
    }

    @Override
    public CharSequence getCharSequence(Context context, boolean forChat, AppState appState)
    {
        SpannableString resultantSpan = new SpannableString(this.text);
        // Bold and italic combine into one StyleSpan. Every span here covers the whole text.
        if (this.style.isBold || this.style.isItalic)
        {
            int style = 0;
            if (this.style.isBold) style |= Typeface.BOLD;
            if (this.style.isItalic) style |= Typeface.ITALIC;

            StyleSpan styleBoldItalic = new StyleSpan(style);
            resultantSpan.setSpan(styleBoldItalic, 0, resultantSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (this.style.isUnderLine)
        {
            UnderlineSpan underlineSpan = new UnderlineSpan();
            resultantSpan.setSpan(underlineSpan, 0, resultantSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        try
        {
            // A color of 0 means no color span. Empty text is skipped as well.
            if (this.style.color != 0 && !TextUtils.isEmpty(resultantSpan))
            {
                // Forces full alpha, so a stored RGB such as 0x336699 draws as opaque 0xff336699.
                int color = 0xff000000 | this.style.color;
                ForegroundColorSpan fcSpan = new ForegroundColorSpan(color);
                resultantSpan.setSpan(fcSpan, 0, resultantSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (NumberFormatException e)
        {

        }
        // Chat text gets an absolute size: the chat font preference times the style's proportion,
        // converted from dip to pixels.
        if (forChat)
        {
            float fontSize = GeneralPreferences.getChatFontSize(context) * PaintApplicator.calculateFontProportion(this.style);
            AbsoluteSizeSpan sizespan = new AbsoluteSizeSpan(PaintApplicator.dipToPixels(context, fontSize));
            resultantSpan.setSpan(sizespan, 0, resultantSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return resultantSpan;
    }

    /**
     * Set the text of this markupItem
     *
     * @param string
     */
    public void setText(String string)
    {
        this.text = string;
    }

    /**
     * Get the text of this markupItem
     */
    @Override
    public String getText()
    {
        return this.text;
    }

    /**
     * Get the text state of this markupItem
     * @param linkColorInt determines the color of the link text
     * @return TextState holding the formatting of the getText() call
     */
    @Override
    public TextStyle getTextState(int linkColorInt)
    {
        return this.style;
    }

    /**
     *  Describes the kinds of special objects contained in this Parcelable's
     * marshaled representation
     * @return int describing contents.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }
    /**
     * Flatten this object in to a Parcel.
     *
     * @param pc  The pc in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel pc, int flags)
    {
        pc.writeParcelable(this.style, 0);
        pc.writeString(this.text);
    }

    public static final Parcelable.Creator<TextItem> CREATOR = new Parcelable.Creator<TextItem>()
    {
        public TextItem createFromParcel(Parcel in)
        {
            return new TextItem(in);
        }

        public TextItem[] newArray(int size)
        {
            return new TextItem[size];
        }
    };
}
