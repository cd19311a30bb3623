/*
 * Keeps a single decoded Bitmap and answers the animation interface from it. Each decode method
 * replaces the frame, draw paints the frame if there is one, and the size queries read it, giving
 * 0 when no frame could be decoded. Time never advances: duration is 0 and setTime always returns
 * false.
 */
package com.fenvevan.compat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenvevan.util.FileUtils;

import java.io.InputStream;

/**
 * The GIF for platforms without Movie (before API 14): it decodes and shows the first frame, so
 * the image stands still there.
 */
public class AnimatedGifDecoder implements AnimatedGif {

    private Bitmap frame;

    @Override
    public void decodeByteArray(byte[] bytes, int offset, int length) {
        // BitmapFactory returns null for data it cannot decode, so the frame can become null here
        // as well as for null bytes.
        frame = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, offset, length);
    }

    @Override
    public void decodeFile(String path) {
        frame = BitmapFactory.decodeFile(path);
    }

    @Override
    public void decodeStream(InputStream is) {
        byte[] bytes = FileUtils.readFullyQuietly(is);
        // When readFullyQuietly returns null, the previous frame is kept, unlike the other decode
        // methods, which always overwrite it.
        if (bytes != null) {
            decodeByteArray(bytes, 0, bytes.length);
        }
    }

    @Override
    public void draw(Canvas canvas, float x, float y, Paint paint) {
        if (frame != null) {
            canvas.drawBitmap(frame, x, y, paint);
        }
    }

    @Override
    public void draw(Canvas canvas, float x, float y) {
        draw(canvas, x, y, null);
    }

    @Override
    public int duration() {
        return 0;
    }

    @Override
    public int height() {
        return frame != null ? frame.getHeight() : 0;
    }

    @Override
    public int width() {
        return frame != null ? frame.getWidth() : 0;
    }

    @Override
    public boolean isOpaque() {
        return frame != null && !frame.hasAlpha();
    }

    @Override
    public boolean setTime(int time) {
        return false;
    }

    @Override
    public int sizeInBytes() {
        // Bytes per row times rows; for example, a 100x50 ARGB_8888 frame gives 400 * 50 = 20000.
        return frame != null ? frame.getRowBytes() * frame.getHeight() : 0;
    }
}
