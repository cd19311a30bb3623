/*
 * Carries an inline image's attributes as raw strings plus its encoded bytes. It decodes those
 * bytes to a Bitmap on request and maps the alignment and flow attributes to a layout identifier.
 * The item is type 4 and never supplies text or a char sequence. Parceling writes all fourteen
 * fields in one fixed order, which the parcel constructor reads back in the same order.
 */
package com.fenvevan.markup.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fenvevan.markup.parser.TextStyle;
import com.fenvevan.markup.utility.AppState;
import com.fenvevan.util.BitmapUtils;

/**
 * A markup item that represents an embedded image inside markup text.
 */
public class ImageItem extends MarkupItem implements Parcelable
{

    private static final String IMG_CACHE_PREFIX = "app_img_";

    public String src;

    public String algn, flow, w, h, xo, yo, fw, fh,t, replymsg;

    public String cap;

    public String mt;

    public byte[] dat;


    public ImageItem()
    {
        // Plain ctor.
    }


    @Override
    public CharSequence getCharSequence(Context context, boolean showSmallEmoticon, AppState appState)
    {
        return null;
    }


    @Override
    public int getType()
    {
        return 4;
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


    /**
     * Parse the image data to a bitmap for display.
     * 
     * @return The image data stored by this image item.
     */
    public Bitmap getBitmap()
    {
        return BitmapUtils.decode(this.dat);
    }


    /**
     * Maps the alignment and flow attributes to a layout identifier.
     * 
     * @return A layout identifier determining the bitmap layout and positioning
     */
    public int getLayoutAttributes()
    {
        // A null or empty attribute counts as 0; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        int alignment = TextUtils.isEmpty(this.algn) ? 0 : Integer.parseInt(this.algn);
        int flowStyle = TextUtils.isEmpty(this.flow) ? 0 : Integer.parseInt(this.flow);
        // Any pair not matched below, such as flow 0 or alignment 3, keeps layout 0.
        int layoutID = 0;

        // Flow 1 gives 0. Flow 2 gives 1 for alignments 0, 1 and 2, and 2 for alignment 4. Flow 3
        // gives 3 for alignments 0 and 1, 4 for alignment 2, and 5 for alignment 4. For example,
        // algn "4" and flow "3" yield 5.
        if (alignment == 0 && flowStyle == 1)
        {
            layoutID = 0;
        }
        else if (alignment == 0 && flowStyle == 2)
        {
            layoutID = 1;
        }
        else if (alignment == 0 && flowStyle == 3)
        {
            layoutID = 3;
        }
        else if (alignment == 1 && flowStyle == 1)
        {
            layoutID = 0;
        }
        else if (alignment == 1 && flowStyle == 2)
        {
            layoutID = 1;
        }
        else if (alignment == 1 && flowStyle == 3)
        {
            layoutID = 3;
        }
        else if (alignment == 2 && flowStyle == 1)
        {
            layoutID = 0;
        }
        else if (alignment == 2 && flowStyle == 2)
        {
            layoutID = 1;
        }
        else if (alignment == 2 && flowStyle == 3)
        {
            layoutID = 4;
        }
        else if (alignment == 4 && flowStyle == 1)
        {
            layoutID = 0;
        }
        else if (alignment == 4 && flowStyle == 2)
        {
            layoutID = 2;
        }
        else if (alignment == 4 && flowStyle == 3)
        {
            layoutID = 5;
        }

        return layoutID;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel pc)
        {
            return new ImageItem(pc);
        }


        @Override
        public ImageItem[] newArray(int size)
        {
            return new ImageItem[size];
        }
    };


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The writes must match the reads in ImageItem(Parcel) field for field, so any new field
        // goes at the same position in both.
        dest.writeString(src);
        dest.writeString(algn);
        dest.writeString(flow);
        dest.writeString(w);
        dest.writeString(h);
        dest.writeString(xo);
        dest.writeString(yo);
        dest.writeString(fw);
        dest.writeString(fh);
        dest.writeString(t);
        dest.writeString(replymsg);
        dest.writeString(cap);
        dest.writeString(mt);
        // A null array can be written, and createByteArray reads it back as null.
        dest.writeByteArray(dat);
    }


    public ImageItem(Parcel pc)
    {
        src = pc.readString();
        algn = pc.readString();
        flow = pc.readString();
        w = pc.readString();
        h = pc.readString();
        xo = pc.readString();
        yo = pc.readString();
        fw = pc.readString();
        fh = pc.readString();
        t = pc.readString();
        replymsg = pc.readString();
        cap = pc.readString();
        mt = pc.readString();
        dat = pc.createByteArray();
    }
}
