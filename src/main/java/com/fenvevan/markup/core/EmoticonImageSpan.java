/*
 * An ImageSpan that also carries an Emoticon and an integer size next to its image. Each
 * constructor only forwards to ImageSpan, so the emoticon starts null and the size starts at 0
 * until their setters are called.
 */
package com.fenvevan.markup.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.fenvevan.markup.emoticon.Emoticon;

public class EmoticonImageSpan extends ImageSpan
{

    private Emoticon emoticon;
    /**
     * The size is only stored and returned; this class does not apply it to the drawable or to the
     * span's measurement.
     */
    private int size;

    /**
     * verticalAlignment is passed unchanged to ImageSpan, which takes the DynamicDrawableSpan
     * alignment constants.
     */
    public EmoticonImageSpan(Context context, Bitmap b, int verticalAlignment)
    {
        super(context, b, verticalAlignment);
    }

    public EmoticonImageSpan(Drawable d, int verticalAlignment)
    {
        super(d, verticalAlignment);
    }

    public EmoticonImageSpan(Drawable d)
    {
        super(d);
    }

    public Emoticon getEmoticon()
    {
        return this.emoticon;
    }

    public void setEmoticon(Emoticon emoticon)
    {
        this.emoticon = emoticon;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

}
