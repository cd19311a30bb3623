package com.fenvevan.markup.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.fenvevan.R;
import com.fenvevan.markup.core.EmoticonImageSpan;
import com.fenvevan.markup.emoticon.Emoticon;
import com.fenvevan.markup.parser.TextStyle;
import com.fenvevan.markup.utility.AppState;
import com.fenvevan.ui.EmoticonManager;
import com.fenvevan.util.StringUtils;
import com.fenvevan.util.cache.CacheableImage;
import com.fenvevan.util.cache.EmoticonLoader;
import com.fenvevan.util.cache.ImageCache;

/**
 * Holds an Emoticon or only its code. After parceling only the code is kept, and the emoticon is
 * looked up again on demand.
 */
public class EmoticonItem extends MarkupItem implements Parcelable
{

    private Emoticon emoticon;

    private String code;


    /**
     * Leaves both the emoticon and the code null.
     */
    public EmoticonItem()
    {
        // Default ctor
    }


    public EmoticonItem(Emoticon emoticon)
    {
        if (emoticon == null)
        {
            throw new IllegalArgumentException("Emoticon may not be null");
        }
        this.emoticon = emoticon;

        this.code = emoticon.getCode();
    }


    @Override
    public int getType()
    {
        return 3;
    }


    @Override
    public String getText()
    {
        return this.code;
    }


    @Override
    public TextStyle getTextState(int intDefaultLinkColour)
    {
        return null;
    }


    public String getCode()
    {
        // Prefers the resolved emoticon's code over the stored one.
        return emoticon != null ? emoticon.getCode() : code;
    }


    public Emoticon getEmoticon(Context context)
    {
        if (this.emoticon == null)
        {
            // A null result is not cached, so the next call looks it up again.
            this.emoticon = EmoticonManager.INSTANCE.get(context, this.code);
        }
        return emoticon;
    }


    /**
     * Constructs a drawable for an emoticon
     * 
     * @param c The context
     * @param size The size of the drawable in px
     * @param b The emoticon bitmap, or null for a transparent drawable
     * @return The drawable, animated if the emoticon is animated
     */
    private Drawable getDrawable(Context c, int size, Bitmap b)
    {
        Drawable drawable = null;
        // No bitmap yet: a transparent drawable of the same size keeps the layout space.
        if (b == null)
        {
            drawable = new ColorDrawable(Color.TRANSPARENT);
        }
        else if (emoticon.isAnimated())
        {
            SpannedAnimationDrawable animDrawable = new SpannedAnimationDrawable();
            // Frame i is cut from the W x H sheet, row by row.
            int w = b.getWidth() / emoticon.getFrameCountW(), h = b.getHeight() / emoticon.getFrameCountH();
            for (int i = 0; i < emoticon.getFrameCount(); i++)
            {
                Drawable frame = new BitmapDrawable(c.getResources(),
                        Bitmap.createBitmap(b, (i % emoticon.getFrameCountW()) * w, (i / emoticon.getFrameCountW()) * h, w, h));
                frame.setBounds(0, 0, size, size);
                animDrawable.addFrame(frame, emoticon.getFrameTime());
                // Loops the animation rather than playing it once.
                animDrawable.setOneShot(false);
            }
            drawable = animDrawable;
        }
        else
        {
            drawable = new BitmapDrawable(c.getResources(), b);
        }
        // Bounds are set for every kind of drawable, so the span can measure it.
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    public interface OnEmoticonLoadedListener
    {

        public void onEmoticonLoaded(EmoticonItem e, Drawable drawable);
    }


    public void loadInto(Context c, final int size, final OnEmoticonLoadedListener listener)
    {
        Emoticon emoticon = getEmoticon(c);
        // If the code cannot be resolved, the listener is never called.
        if (emoticon != null)
        {
            {
                ImageCache imageCache = ImageCache.with(c);
                CacheableImage cacheImage = imageCache.get(emoticon.makeKey(size));
                // A cache hit calls the listener right away, before loadInto returns; otherwise it
                // is called later from onSetImage.
                if (cacheImage.isLoaded())
                {
                    // getDrawable reads isAnimated and the frame values from the emoticon, so the
                    // cached data is imported first.
                    emoticon.importCacheableData(cacheImage.getData());
                    Drawable drawable = getDrawable(c, size, cacheImage.getBitmap());
                    listener.onEmoticonLoaded(this, drawable);
                }
                else
                {

                    EmoticonLoader<Void> loader = new EmoticonLoader<Void>(c, null)
                    {

                        @Override
                        protected void setPlaceHolderImage()
                        {
                            // No-op
                        }


                        @Override
                        protected void onSetImage(CacheableImage img, boolean fadeIn)
                        {
                            Drawable drawable = EmoticonItem.this.getDrawable(this.mContext, size, img.getBitmap());
                            listener.onEmoticonLoaded(EmoticonItem.this, drawable);
                        }
                    };
                    loader.load(emoticon, size);
                }
            }
        }
    }


    /**
     * Gets the default emoticon size measured in px
     * 
     * @param c
     *            Context
     */
    public static int getDefaultSize(Context c)
    {
        return c.getResources().getDimensionPixelSize(R.dimen.emoticon_contact_size);
    }


    /**
     * Get the chat emotion size measured in px
     * 
     * @param c
     *            Context
     */
    public static int getChatSize(Context c)
    {
        return c.getResources().getDimensionPixelSize(R.dimen.emoticon_chat_size);
    }


    /**
     * Returns an ImageSpan for the emoticon, built from the memory cache if the image is loaded there.
     * 
     * @param context
     *            The current application context.
     * @param emoticonSize
     *            The screen size of the emoticon
     * 
     * @return An appropriate span based on the current state ( animated, loaded from cache )
     */
    public ImageSpan getImageSpan(Context context, int emoticonSize)
    {
        // The emoticon must resolve here; a null result fails at makeKey.
        Emoticon emoticon = getEmoticon(context);

        Drawable d = null;
        ImageSpan imageSpan = null;
        ImageCache imageCache = ImageCache.with(context);
        // Only the memory cache is checked, so building a span never waits on a load.
        CacheableImage cacheImage = imageCache.getFromMemory(emoticon.makeKey(emoticonSize));
        if (cacheImage.isLoaded())
        {
            // We can load from memory - use a SpannedAnimationDrawable for animated images
            emoticon.importCacheableData(cacheImage.getData());
            d = getDrawable(context, emoticonSize, cacheImage.getBitmap());
            imageSpan = StringUtils.createSpan(context, d);
        }
        else
        {
            // No cached data - use a transparent drawable in a span that knows its emoticon
            d = new ColorDrawable(Color.TRANSPARENT);
            d.setBounds(0, 0, emoticonSize, emoticonSize);
            EmoticonImageSpan emoticonImageSpan = new EmoticonImageSpan(d, ImageSpan.ALIGN_BOTTOM);
            emoticonImageSpan.setSize(emoticonSize);
            emoticonImageSpan.setEmoticon(emoticon);

            imageSpan = emoticonImageSpan;
        }

        return imageSpan;
    }


    @Override
    public CharSequence getCharSequence(Context context, boolean showSmallEmoticon, AppState appState)
    {
        // Contact size by default, chat size when small emoticons are asked for.
        int size = getDefaultSize(context);
        if (showSmallEmoticon)
        {
            size = getChatSize(context);
        }
        // Get the span for the emoticon
        ImageSpan is = getImageSpan(context, size);

        // If the emoticon code is empty, a placeholder character is used as span text
        String emote = TextUtils.isEmpty(getCode()) ? "1" : getCode();
        // "1" stands in for an empty code so the span covers at least one character.
        SpannableString ss = new SpannableString(emote);
        ss.setSpan(is, 0, emote.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    public final static Parcelable.Creator<EmoticonItem> CREATOR = new Parcelable.Creator<EmoticonItem>() {
        @Override
        public EmoticonItem createFromParcel(Parcel pc)
        {
            return new EmoticonItem(pc);
        }


        @Override
        public EmoticonItem[] newArray(int size)
        {
            return new EmoticonItem[size];
        }
    };


    @Override
    public void writeToParcel(Parcel pc, int flags)
    {
        // Only the code is written; the Emoticon is resolved again through getEmoticon.
        pc.writeString(code);
    }


    public EmoticonItem(Parcel pc)
    {
        code = pc.readString();
    }
}
