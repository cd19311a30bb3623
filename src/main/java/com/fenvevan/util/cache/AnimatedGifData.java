package com.fenvevan.util.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.fenvevan.compat.AnimatedGif;
import com.fenvevan.compat.AnimatedGifCompat;

import java.io.InputStream;

/**
 * Wraps an AnimatedGif as a Cacheable so GIFs can be held in the image cache. decode builds the
 * GIF from a stream, and getBitmap renders one still frame from it.
 */
public class AnimatedGifData implements Cacheable {

    private AnimatedGif gif;

    @Override
    public byte[] encode() {
        // Returns an empty array, so this data has no encoded byte form.
        return new byte[0];
    }

    @Override
    public void decode(InputStream is) {
        gif = AnimatedGifCompat.create();
        gif.decodeStream(is);
    }

    @Override
    public int getByteCount() {
        // Zero until decode has run.
        return gif != null ? gif.sizeInBytes() : 0;
    }

    @Override
    public Bitmap getBitmap() {
        Bitmap bmp = null;
        if (gif != null) {
            // RGB_565 has no alpha channel, so transparent areas of the frame are not kept.
            bmp = Bitmap.createBitmap(gif.width(), gif.height(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bmp);
            gif.draw(canvas, 0, 0);
        }
        return bmp;
    }

    @Override
    public int getCacheableType() {
        return CacheableCreator.Type.ANIMATED_GIF;
    }

    public AnimatedGif getGif() {
        return gif;
    }
}
