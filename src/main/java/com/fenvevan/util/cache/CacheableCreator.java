/*
 * Builds Cacheable objects from a type code and, when given data, fills them from a stream or byte
 * array. Both overloads that take data lead into create(InputStream, int). That method picks the
 * class by type, trims the memory cache by the size of the incoming data, and then calls decode.
 */
package com.fenvevan.util.cache;

import com.fenvevan.markup.items.ImageStripItem;
import com.fenvevan.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CacheableCreator {

    /**
     * Codes returned by each Cacheable's getCacheableType; NONE maps to no class here.
     */
    public interface Type {

        int NONE = 0;

        int BITMAP = 1;
        int IMAGE_STRIP = 2;
        int CUSTOM_EMOTICON = 3;
        int ANIMATED_GIF = 4;
    }

    public static Cacheable create(int type) {
        // With a null stream the object is created but not decoded.
        return create((InputStream) null, type);
    }

    public static Cacheable create(byte[] data, int type) {

        if (data == null) {
            // Null data gives null rather than an empty object.
            return null;
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        return create(bis, type);
    }

    public static Cacheable create(InputStream is, int type) {

        Cacheable c = null;

        switch (type) {
            case Type.BITMAP: {
                c = new BitmapData();
                break;
            }
            case Type.IMAGE_STRIP: {
                c = new ImageStripItem();
                break;
            }
            case Type.CUSTOM_EMOTICON: {
                c = new CustomEmoticonData();
                break;
            }
            case Type.ANIMATED_GIF: {
                c = new AnimatedGifData();
                break;
            }
            default: {
                // An unknown type is logged and null is returned.
                LogUtils.e("Invalid type: " + type);
            }
        }

        if (c != null && is != null) {

            // If this returns null, trimming is skipped but decoding still happens.
            ImageCache cache = ImageCache.with(null);

            if (cache != null) {
                try {
                    // available() stands in for the decoded size; for a 2048-byte array wrapped in
                    // a ByteArrayInputStream it is 2048, but other streams may report less.
                    int available = is.available();
                    cache.trimFromMemory(available);
                } catch (IOException e) {
                    LogUtils.e("Unable to read bytes available from encoded bitmap stream", e);
                }
            }

            c.decode(is);
        }

        return c;
    }
}
