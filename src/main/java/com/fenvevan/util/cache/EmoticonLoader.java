/*
 * Loads an emoticon bitmap for a given pixel height, from the emoticon's disk copy or from the
 * network, then scales it and caches it under a key built from the filename and height. Subclasses
 * decide how the cached image is shown on their target type.
 */
package com.fenvevan.util.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.fenvevan.markup.emoticon.Emoticon;
import com.fenvevan.util.BitmapUtils;

public abstract class EmoticonLoader<T> extends ImageLoader<T> {

    private static final String KEY_PREFIX = "emo_";

    private Emoticon mEmoticon;
    private int mHeight;

    public EmoticonLoader(Context context, T target) {
        super(context, target);
    }

    /**
     * mEmoticon and mHeight must be set before super.load, because the key and both load paths
     * read them.
     */
    public void load(Emoticon emoticon, int height) {
        if (emoticon == null)
            throw new IllegalArgumentException("emoticon may not be null");

        mEmoticon = emoticon;
        mHeight = height;
        super.load();
    }

    public final static String makeKey(String filename, int height) {
        // For example, smile.png at height 24 becomes safeKey of emo_smile.png_24.
        return safeKey(KEY_PREFIX + filename + "_" + String.valueOf(height));
    }

    @Override
    protected void loadFromDisk() {
        Bitmap bmp = mEmoticon.loadFromDisk(mContext);
        if (bmp != null) {
            scaleAndCacheBitmap(bmp);
        }
    }

    @Override
    protected void loadFromNetwork() {
        mEmoticon.loadFromNetwork(mContext, new Emoticon.OnLoadedListener() {
            @Override public void onLoaded(Emoticon emo, Bitmap bmp) {
                scaleAndCacheBitmap(bmp);
            }
        });
    }

    protected void scaleAndCacheBitmap(Bitmap bmp) {
        if (bmp != null) {
            /* Cache the raw bitmap if it already has the requested height */
            if (mHeight == bmp.getHeight()) {
                ImageCache.with(mContext).putToMemory(getKey(), new BitmapData(bmp));
            } else {
                // Otherwise the bitmap is scaled so that its height plus padding on both sides
                // fills mHeight. For mHeight 32, padding 4 and a 48x48 bitmap, h is 24, f is 0.5
                // and w is 24.
                int padding = mEmoticon.getPadding(mContext);
                int h = mHeight - (padding * 2);
                float f = ((float) h / bmp.getHeight());
                int w = Math.round(bmp.getWidth() * f);
                Bitmap scaledBmp = BitmapUtils.createScaledBitmap(bmp, h, w, padding);
                putBitmapInCache(scaledBmp, true);
            }
        }
    }

    protected String onGetKey() {
        return mEmoticon == null ? null : makeKey(mEmoticon.getFilename(), mHeight);
    }

}
