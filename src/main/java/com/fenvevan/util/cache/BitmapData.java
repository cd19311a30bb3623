/*
 * Holds a Bitmap as a Cacheable. decode reads an ARGB_8888 bitmap from a stream, and encode turns
 * it back into bytes, as PNG when marked transparent and as JPEG otherwise. An optional
 * Transformation is applied only when encoding, and its own transparency flag then decides the
 * format.
 */
package com.fenvevan.util.cache;

import android.graphics.Bitmap;

import com.fenvevan.util.BitmapUtils;

import java.io.InputStream;

/**
 *  Represents a bitmap object as a Cacheable type
 *
 *  @see Cacheable
 *
 */
public class BitmapData implements Cacheable {

    /** DATA **/
    private Bitmap bmp;
    /**
     * Chooses PNG over JPEG in encode; overwritten by the transformation's value when one is set.
     */
    private boolean isTransparent;

    private Transformation transformation;

    /** CONSTRUCTOR **/
    public BitmapData() {}

    public BitmapData(Bitmap bmp) {
        this.bmp = bmp;
    }

    /** TRANSFORMATION **/
    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    private boolean hasTransformation() {
        return transformation != null;
    }

    /** CACHEABLE IMPLEMENTATION **/

    /**
     * @see Cacheable#encode
     */
    @Override
    public byte[] encode() {
        Bitmap bitmap = bmp;

        if (hasTransformation()) {
            bitmap = transformation.transform(bmp);
            isTransparent = transformation.isTransparent();
        }

        // JPEG is written at quality 90; PNG keeps the alpha channel that JPEG drops.
        byte[] bytes = (isTransparent) ?
                BitmapUtils.encodeAsPng(bitmap) : BitmapUtils.encodeAsJpeg(bitmap, 90);

        if (hasTransformation() && bitmap != null) {
            // Recycled only when a transformation produced it; with no transformation, bitmap is
            // the held bmp and is left alone.
            bitmap.recycle(); // Done with image data
        }

        return bytes;
    }

    /**
     * @see Cacheable#decode
     */
    @Override
    public void decode(InputStream is) {
        // Replaces any bitmap held before.
        bmp = BitmapUtils.decode(is, Bitmap.Config.ARGB_8888);
    }

    /**
     * @see Cacheable#getByteCount
     */
    @Override
    public int getByteCount() {
        return BitmapUtils.getByteCount(bmp);
    }

    /**
     * @see Cacheable#getBitmap
     */
    @Override
    public Bitmap getBitmap() {
        return bmp;
    }

    public void setBitmap(Bitmap bmp) {
        this.bmp = bmp;
    }

    /**
     * @see Cacheable#getCacheableType
     */
    @Override
    public int getCacheableType() {
        return CacheableCreator.Type.BITMAP;
    }

    public boolean isTransparent() {
        return isTransparent;
    }

    public void setTransparent(boolean isTransparent) {
        this.isTransparent = isTransparent;
    }
}
