package com.fenvevan.util.cache;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * An interface for data that can be cached.
 *
 */
public interface Cacheable {

    /** Returns in a byte[] representation of this object's data. Do not use unless knowing what you are doing **/
    public byte[] encode();

    /** Decodes data from the InputStream and assigns it to this object's data. Do not use unless knowing what you are doing **/
    public void decode(InputStream is);

    /** Returns the number of bytes of this object's data **/
    public int getByteCount();

    /** Returns a bitmap representation of this object's data **/
    public Bitmap getBitmap();

    /**
     * The type of cacheable data this represents
     * @see com.fenvevan.util.cache.CacheableCreator.Type for possible types
     */
    public int getCacheableType();
}
