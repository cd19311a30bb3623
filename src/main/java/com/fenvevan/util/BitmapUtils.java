/*
 * Wraps BitmapFactory and Canvas to decode bytes, streams, files and content URIs into bitmaps,
 * encode bitmaps as JPEG or PNG bytes, and make resized, cropped, padded or rounded copies. Sized
 * decoding goes through decodeAndScale, which reads its Source twice: first for the dimensions
 * only, then for a decode subsampled by a power of two. If the sampled image still exceeds the
 * size, it is then scaled exactly. Failures there are logged and return null. Most resizing
 * helpers draw into new ARGB_8888 bitmaps, but several return the source itself when nothing needs
 * changing or the arguments are unusable.
 */
package com.fenvevan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding, encoding and scaling of bitmaps. Decoders return null for missing or bad data.
 */
public final class BitmapUtils {

    /** Which edge of the decoded image the requested size bounds. */
    public enum ScaleEdge {
        /** The longest edge ends up no longer than the size. */
        AT_MOST_LONGEST,
        /** The shortest edge ends up no shorter than the size (unless the source is smaller). */
        AT_LEAST_SHORTEST
    }

    private BitmapUtils() {
    }

    public static Bitmap decode(byte[] data) {
        // Empty input returns null without calling the decoder; bytes the decoder cannot read also
        // give null.
        if (data == null || data.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Bitmap decode(InputStream is) {
        return decode(is, null);
    }

    public static Bitmap decode(InputStream is, Bitmap.Config config) {
        if (is == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Without a config, the decoder picks its default pixel format.
        if (config != null) {
            opts.inPreferredConfig = config;
        }
        return BitmapFactory.decodeStream(is, null, opts);
    }

    private interface Source {
        /**
         * Opened afresh on each call, because the bounds pass uses up its stream before the real
         * decode.
         */
        InputStream open() throws IOException;
    }

    private static Bitmap decodeAndScale(Source source, int size, ScaleEdge edge) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // With inJustDecodeBounds, only outWidth and outHeight are filled in and no pixels are
            // allocated.
            bounds.inJustDecodeBounds = true;
            InputStream is = source.open();
            try {
                BitmapFactory.decodeStream(is, null, bounds);
            } finally {
                is.close();
            }
            // Data that is not an image leaves the dimensions unset, so this returns null before
            // the source is opened a second time.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            int edgeLen = edge == ScaleEdge.AT_MOST_LONGEST
                    ? Math.max(bounds.outWidth, bounds.outHeight)
                    : Math.min(bounds.outWidth, bounds.outHeight);
            // Sample down by powers of two while the bound still holds.
            int sample = 1;
            // Example for a 4000x3000 image and size 500. AT_MOST_LONGEST uses 4000 and doubles up
            // to sample 8, since 4000/8 = 500 still holds, giving about 500x375. AT_LEAST_SHORTEST
            // uses 3000 and stops at sample 4, since 3000/8 = 375 is too small, giving 1000x750.
            while (size > 0 && edgeLen / (sample * 2) >= size) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            is = source.open();
            Bitmap bmp;
            try {
                bmp = BitmapFactory.decodeStream(is, null, opts);
            } finally {
                is.close();
            }
            // A size of 0 or less returns the full-resolution decode, unscaled.
            if (bmp == null || size <= 0) {
                return bmp;
            }
            int current = edge == ScaleEdge.AT_MOST_LONGEST
                    ? Math.max(bmp.getWidth(), bmp.getHeight())
                    : Math.min(bmp.getWidth(), bmp.getHeight());
            // Continuing the example: the 1000x750 sample has a shortest edge of 750, which is
            // over 500, so f is 2/3 and the result is 667x500. The 500x375 sample already fits and
            // is returned as it is.
            if (current > size) {
                float f = (float) size / current;
                // Each side stays at least 1 px, so a very thin image never scales to zero width
                // or height.
                bmp = scale(bmp, Math.max(1, Math.round(bmp.getWidth() * f)),
                        Math.max(1, Math.round(bmp.getHeight() * f)));
            }
            return bmp;
        } catch (Exception e) {
            // Any Exception from either open or either decode ends up here as a logged null.
            LogUtils.e("Could not decode image", e);
            return null;
        }
    }

    public static Bitmap decodeAndScaleUri(final Context context, final Uri uri, int size, ScaleEdge edge) {
        if (uri == null) {
            return null;
        }
        return decodeAndScale(new Source() {
            @Override
            public InputStream open() throws IOException {
                InputStream is = context.getContentResolver().openInputStream(uri);
                // A null stream from the resolver becomes an IOException, so it reaches
                // decodeAndScale's catch and gives null.
                if (is == null) {
                    throw new IOException("No stream for " + uri);
                }
                return is;
            }
        }, size, edge);
    }

    public static Bitmap decodeAndScaleFile(Context context, final File file, int size, ScaleEdge edge) {
        // A missing path or a directory gives null without opening anything.
        if (file == null || !file.isFile()) {
            return null;
        }
        return decodeAndScale(new Source() {
            @Override
            public InputStream open() throws IOException {
                return new FileInputStream(file);
            }
        }, size, edge);
    }

    public static Bitmap decodeAndScaleFilePath(Context context, String path, int size, ScaleEdge edge) {
        return path == null ? null : decodeAndScaleFile(context, new File(path), size, edge);
    }

    public static byte[] encodeAsJpeg(Bitmap bmp) {
        // JPEG quality defaults to 85.
        return encodeAsJpeg(bmp, 85);
    }

    public static byte[] encodeAsJpeg(Bitmap bmp, int quality) {
        return encode(bmp, Bitmap.CompressFormat.JPEG, quality);
    }

    public static byte[] encodeAsPng(Bitmap bmp) {
        // PNG is lossless, so the encoder ignores the quality value.
        return encode(bmp, Bitmap.CompressFormat.PNG, 100);
    }

    private static byte[] encode(Bitmap bmp, Bitmap.CompressFormat format, int quality) {
        // A null bitmap gives null, not an empty array.
        if (bmp == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(format, quality, out);
        return out.toByteArray();
    }

    /** Bytes the bitmap's pixels take; 0 for none. */
    public static int getByteCount(Bitmap bmp) {
        // Row stride times height; for example, a 100 px wide ARGB_8888 bitmap has 400-byte rows,
        // and a height of 50 gives 20000.
        return bmp == null ? 0 : bmp.getRowBytes() * bmp.getHeight();
    }

    private static Bitmap scale(Bitmap src, int w, int h) {
        // When the size already matches, the result is src itself, so recycling one recycles the
        // other.
        if (src.getWidth() == w && src.getHeight() == h) {
            return src;
        }
        return Bitmap.createScaledBitmap(src, w, h, true);
    }

    /** Scales the bitmap to fit inside w x h, centred on a transparent w x h bitmap. */
    public static Bitmap fitCentre(Bitmap src, int w, int h) {
        if (src == null || w <= 0 || h <= 0) {
            // A null source or a non-positive size returns the source unchanged rather than a new
            // bitmap.
            return src;
        }
        // The smaller ratio keeps the whole image inside; for example, 400x200 into 100x100 uses
        // 0.25, giving 100x50 drawn at left 0, top 25.
        float f = Math.min((float) w / src.getWidth(), (float) h / src.getHeight());
        int sw = Math.max(1, Math.round(src.getWidth() * f));
        int sh = Math.max(1, Math.round(src.getHeight() * f));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int left = (w - sw) / 2;
        int top = (h - sh) / 2;
        new Canvas(out).drawBitmap(src, null, new Rect(left, top, left + sw, top + sh), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** Fits the bitmap into w x h the way an ImageView with that scale type shows it. */
    public static Bitmap fit(Bitmap src, int w, int h, ImageView.ScaleType scaleType) {
        if (src == null || w <= 0 || h <= 0 || scaleType == null) {
            return src;
        }
        switch (scaleType) {
            case FIT_XY:
                return scale(src, w, h);
            case CENTER_CROP: {
                // The larger ratio fills both sides, and the crop is the centred source region of
                // w/f by h/f; for example, 400x200 into 100x100 uses 0.5 and crops 200x200
                // starting at x 100.
                float f = Math.max((float) w / src.getWidth(), (float) h / src.getHeight());
                // min stops rounding from asking for more pixels than the source has.
                int cw = Math.min(src.getWidth(), Math.round(w / f));
                int ch = Math.min(src.getHeight(), Math.round(h / f));
                int x = (src.getWidth() - cw) / 2;
                int y = (src.getHeight() - ch) / 2;
                Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                new Canvas(out).drawBitmap(src, new Rect(x, y, x + cw, y + ch), new Rect(0, 0, w, h),
                        new Paint(Paint.FILTER_BITMAP_FLAG));
                return out;
            }
            case FIT_CENTER:
            case CENTER_INSIDE:
                return fitCentre(src, w, h);
            default:
                // Other scale types, such as CENTER or MATRIX, return the source as it is.
                return src;
        }
    }

    public static Bitmap createScaledBitmap(Bitmap src, int w, int h) {
        // Null passes through; otherwise this is the plain filtered scale, whose result may be src
        // itself.
        return src == null ? null : scale(src, w, h);
    }

    /** Scales the bitmap to width x height and adds transparent padding on every side. */
    public static Bitmap createScaledBitmap(Bitmap src, int height, int width, int padding) {
        if (src == null) {
            return null;
        }
        // Height comes before width in the parameters; for example, height 50, width 80 and
        // padding 4 give an 88x58 bitmap with the image drawn at (4, 4).
        Bitmap out = Bitmap.createBitmap(width + 2 * padding, height + 2 * padding, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, null, new Rect(padding, padding, padding + width, padding + height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** A copy of the bitmap with its corners rounded by radius pixels. */
    public static Bitmap createRoundRectBitmap(Bitmap src, int radius) {
        if (src == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque round rect forms a mask, and SRC_IN then keeps bitmap pixels only inside it,
        // so the corners stay transparent.
        canvas.drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0, 0, paint);
        return out;
    }
}
